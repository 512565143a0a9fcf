package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;

import java.util.List;

/**
 * Persistence contract for attribute access rules, looked up by id or by name.
 */
public interface IAttrAccessRuleDao {
	/*
	 * 新建一个访问规则实体
	 * @rule 规则
	 */
	public AttrAccessRuleDO createRule(AttrAccessRuleDO rule, boolean useOwnOid);
	
	/*
	 * 通过ID获取对象访问规则
	 * @oid 对象访问规则ID
	 */
	public AttrAccessRuleDO getRuleById(String oid);
	
	/*
	 * 通过name获取对象访问规则
	 * @name 对象访问规则名
	 */
	public AttrAccessRuleDO getRuleByName(String name);
	
	/*
	 * 获取所有的对象访问规则
	 */
	public List<AttrAccessRuleDO> getAllRules();
	
	/*
	 * 更新访问规则实体
	 * @rule 规则
	 * @return 
	 */
	public AttrAccessRuleDO updateRule(AttrAccessRuleDO rule);
	
	/*
	 * 删除实体权限
	 * @oid 对象访问规则ID 
	 */
	public boolean deleteRuleById(String oid, boolean cascade);
	/**
	 * Overload that takes the rule object instead of its id.
	 */
	public boolean deleteRuleById(AttrAccessRuleDO rule, boolean cascade);

}
