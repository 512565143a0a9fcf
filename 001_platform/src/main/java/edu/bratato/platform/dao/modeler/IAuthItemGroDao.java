package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.AuthItemGroDO;

import java.util.List;

/**
 * Persistence contract for authority item groups, keyed by group name. getParentAuthGro returns a
 * single group while getChildAuthGro returns a list, so this interface exposes at most one parent
 * per group.
 */
public interface IAuthItemGroDao {
	/*
	 * 在数据库中添加权限项组记录
	 * 
	 * @param authGro
	 * @return DO对象
	 */
	public AuthItemGroDO addAuthGro(AuthItemGroDO authGro);

	/*
	 * 更新权限项组
	 * 
	 * @param authItemGro DO对象
	 * @return
	 */
	public boolean updateAuthGro(AuthItemGroDO authItemGro);

	/*
	 * 删除权限项组信息，以及权限项组和权限项组以及权限项之间的关系
	 * 
	 * @param authGroName
	 */
	public boolean deleteAuthGro(String authGroName);

	/*
	 * 得到权限项组
	 * 
	 * @param authGroName
	 * @return DO对象
	 */
	public AuthItemGroDO getAuthGroByName(String authGroName);

	/*
	 * 判断数据库中是否有指定名称的权限组记录
	 */
	public boolean hasAuth(String authGroName);

	/*
	 * 获取所有的权限项组
	 * 
	 * @return
	 */
	public List<AuthItemGroDO> getAllAuthGro();

	/*
	 * 获取权限项组的父权限项组
	 * 
	 * @param authGroName
	 * @return
	 */
	public AuthItemGroDO getParentAuthGro(String authGroName);

	/*
	 * 获取权限项组的子权限项组
	 * 
	 * @param authGroName
	 * @return
	 */
	public List<AuthItemGroDO> getChildAuthGro(String authGroName);

	/**
	 * 
	 * 根据条件查询有没有相关的权限项
	 */

	public List<AuthItemGroDO> getAuthGroByCondition(String name);

}
