package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;

import java.util.List;

/**
 * Persistence contract for authority items in item groups. Lookups go both ways: items by group
 * name, and link records by item name.
 */
public interface IAuthItem2GroDao {
	/*
	 * 为权限项组添加权限子项，返回该权限项组的权限子项。
	 * 
	 * @param authItemGro2AuthItem
	 * 
	 * @return
	 */
	public AuthItem2GroDO addAuthItem2Gro(AuthItem2GroDO authItemGro2AuthItem);

	/*
	 * 为权限项组删除权限子项
	 * 
	 * @param authItemGroName
	 * 
	 * @param authItemName
	 */
	public boolean deleteAuthItem2Gro(String authItemGroName, String authItemName);

	/*
	 * 获取权限项组的权限子项
	 * 
	 * @param authItemGroName
	 * 
	 * @return
	 */
	public List<AuthorityItemDO> getAuthItemByGro(String authItemGroName);

	/*
	 * 判断权限项组是否有某个权限
	 * @param authName 权限名
	 * @param authGroName 权限组名
	 */
	public boolean hasAuthItem(String authName,String authGroName);
	/**
	 * 获取权限
	 * @param authName
	 * @return
	 */
	public List<AuthItem2GroDO> getAI2GByAI(String authName);

}
