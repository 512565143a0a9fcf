package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.AuthGro2GroDO;

import java.util.List;

/**
 * Persistence contract for parent-child links between authority groups. Deletion addresses a link
 * by the parent and child group names rather than by an id.
 */
public interface IAuthGro2GroDao {
	/*
	 * 获得所有的权限组关系
	 * 
	 * @return
	 */
	public List<AuthGro2GroDO> getAllAuthGro2Gro();

	/*
	 * 添加权限组和子权限组之间的关系
	 * 
	 * @authGro2Gro
	 * @return
	 */
	public AuthGro2GroDO addGro2Gro(AuthGro2GroDO authGro2Gro);

	/*
	 * 删除权限组和子权限组之间的关系
	 * 
	 * @authGroupName
	 * @childAuthGroupName
	 */
	public boolean deleteGro2Gro(String authGroupName,
			String childAuthGroupName);

	/*
	 * 获取指定的权限组的子权限组
	 * 
	 * @param authGroupName 权限组名
	 */
	public List<AuthGro2GroDO> getChildGro(String authGroupName);
	
	/*
	 * 获取指定的权限组的父权限组
	 * 
	 * @param authGroupName 权限组名
	 */
	public List<AuthGro2GroDO> getParentGro(String authGroupName);

	/*
	 * 判断指定的权限组和权限子组是否都典型权限组（即没有祖先权限组）
	 * 
	 * @param authGroupName 权限组名
	 * @param authSubGroupName 权限子组名
	 */
	public boolean checkValidSubgroup(String authGroupName, String authSubGroupName );
	
}
