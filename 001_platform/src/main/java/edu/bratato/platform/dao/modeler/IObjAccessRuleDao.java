package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;

import java.util.List;

/**
 * Persistence contract for object access rules. Rules are fetched by class name together with
 * either a single role or a list of roles.
 */
public interface IObjAccessRuleDao {
	/*
	 * 新建一个访问规则实体
	 * @rule 规则
	 */
	public ObjAccessRuleDO createRule(ObjAccessRuleDO rule, boolean useOwnOid);
	/*
	 * 通过ID获取对象访问规则
	 * @oid 对象访问规则ID
	 */
	public ObjAccessRuleDO getRuleById(String oid);
	
	/*
	 * 通过name和roleid获取对象访问规则list
	 * @rolId 对象角色ID 
	 */
	public List<ObjAccessRuleDO> getRulesByRoleAndClassname(String rolId,String classname);
	/*
	* 通过rolids获取对象访问规则
	* @rolIds 对象角色IDs
	*@return 特定的对象规则
	*/
	public List<ObjAccessRuleDO> getRulesByRolesAndClassname(List<String> roles, String classname);
	/*
	 * 获取所有的对象访问规则
	 */
	public List<ObjAccessRuleDO> getAllRules();
	
	/*
	 * 更新访问规则实体
	 * @rule 规则
	 * @return 
	 */
	public ObjAccessRuleDO updateRule(ObjAccessRuleDO rule);
	
	/*
	 * 删除实体权限
	 * @oid 对象访问规则ID 
	 */
	public boolean deleteRuleById(String oid);
	/**
	 * Overload that takes the rule object instead of its id.
	 */
	public boolean deleteRuleById(ObjAccessRuleDO rule);
	
}
