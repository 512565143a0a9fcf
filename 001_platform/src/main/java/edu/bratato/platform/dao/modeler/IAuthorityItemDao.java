package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.AuthorityItemDO;

import java.util.List;

/**
 * Persistence contract for single authority items, keyed by item name. The paged
 * getAuthItemByCondition takes firstNum and pageSize to select one page. delAccessRuleByAuth
 * removes the attribute access rules tied to an item.
 */
public interface IAuthorityItemDao {
	/*
	 * 在数据库中添加权限项
	 * 
	 * @param authItem
	 * @return
	 */
	public AuthorityItemDO addAuthItem(AuthorityItemDO authItem);

	/*
	 * 更新权限项
	 * 
	 * @param authItem
	 * @return
	 */
	public boolean updateAuthItem(AuthorityItemDO authItem);

	/*
	 * 删除权限项
	 * 
	 * @param authItemName
	 * @return
	 */
	public boolean deleteAuthItem(String authItemName);

	/*
	 * 得到某个权限项
	 * 
	 * @param authName
	 * @return
	 */
	public AuthorityItemDO getAuthItemByName(String authName);

	/*
	 * 获取所有的权限项
	 * 
	 * @return
	 */
	public List<AuthorityItemDO> getAllAuthItem();

	/*
	 * 判断是否有某个权限项
	 * @param authName 权限名
	 */
	public boolean hasAuth(String authName);

	/**
	 * 根据条件查询AuthorityItem
	 * 
	 * @return
	 */
	public List<AuthorityItemDO> getAuthItemByCondition(String authname);

	/**
	 * 根据权限名称和权限描述以及分页信息进行权限项的查找
	 * @param likeDisName
	 * @param firstNum
	 * @param pageSize
	 * @return
	 */
	public List<AuthorityItemDO> getAuthItemByCondition(String likeDisName, int firstNum, int pageSize);

	/**
	 * 删除和AuthorityItem相关的MetaAttributeAccessRule
	 * @param authName 权限名称
	 * @return
	 */
	public boolean delAccessRuleByAuth(String authName);
}
