package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

/**
 * Persistence contract for meta classes. Name lookups come in case-sensitive and case-insensitive
 * pairs: getMetaClassEn and getIdByName versus their IgnoreCase forms. getIdByNameIgnoreCase
 * returns null for an unknown name. Classes form a tree through getParent, getChildren and
 * getAncestor. Module queries can be narrowed by Environment or by application id.
 */
public interface IMetaClassDao {
	/*
	 * 通过实体名获取元实体
	 * @param metaClassName 元实体名
	 * @return MetaClassDO 元实体
	 */
	public MetaClassDO getMetaClassEn(String metaClassName);

	/*
	 * 通过给定的实体名获取元实体，并忽略大小写
	 */
	public MetaClassDO getMetaClassEnIgnoreCase(String metaClassName);

	/*
	 * 获取所有的属于内部数据源的元实体
	 * @return List<MetaClassDO> 元实体列表
	 */
	public List<MetaClassDO> getInternalEntities();

	/*
	 * 获取所有的属于外部数据源的元实体
	 * @return List<MetaClassDO> 元实体列表
	 */
	public List<MetaClassDO> getExternalEntities();
	/*
	 * 根据区域名获取属于外部数据源的元实体
	 * @return List<MetaClassDO> 元实体列表
	 */
	
	public List<MetaClassDO> getExternalEntitiesByZoneName(final String userName);
	/*
	 * 根据父实体的ID获得其所有的子实体
	 * @param parentId 父实体id
	 * @return List<MetaClassDO> 元实体列表
	 */
	public List<MetaClassDO> getChildren(String parentId);

	/*
	 * 创建一个元实体
	 * @param metaClass
	 */
	public MetaClassDO createClass(MetaClassDO metaClass, boolean useOwnOid);

	/*
	 * 更新一个元实体
	 * @param metaclass
	 */
	public boolean updateClass(MetaClassDO metaClass);

	/*
	 * 获取一个元实体的父实体
	 * @param classId 实体Id
	 * @return MetaClassDO 实体对应的父实体
	 */
	public MetaClassDO getParent(String classId);

	/*
	 * 删除一个元实体
	 * @param classId Id of the entity to delete
	 */
	public boolean deleteClass(String classId);

	/*
	 * 通过元实体名获得元实体Id
	 * @param clsNameEn 元实体名
	 * @return 元实体Id
	 */
	public String getIdByName(String metaClassName);

	/*
	 * 给定一个元实体名，返回该元实体的主键ID，若该元实体不存在，则返回null 不区分大小写
	 * 
	 * @param metaClassName 元实体名
	 * @return 对应元实体的主键ID
	 */
	public String getIdByNameIgnoreCase(String metaClassName);

	/*
	 * 找出一个实体的祖先实体
	 * @param 元实体的id
	 * @return List<MetaClassDO> 元实体Id对应的祖先实体
	 */
	public List<MetaClassDO> getAncestor(String metaClassId);

	/*
	 * 判断系统中是否存在指定名称的元实体
	 */
	public boolean hasClass(String className);

	/**
	 * Yes/no counterpart of getChildren, taking a class id.
	 */
	public boolean hasChildren(String classId);
	/*
	 * 获得所有的元实体（包括菜单项，请使用它择name和displayname）
	 * @return List<MetaClassDO> 元实体列表
	 */
	public List<MetaClassDO> getAllMetaClassEn();
	/*
	 * 获得所有的add/edit/delete元实体（使用它择name和displayname）
	 * @return List<MetaClassDO> 元实体列表
	 */
	public List<MetaClassDO> getAllMetaOprEn();
	/**
	 * 得到所有的模块
	 */

	public List<MetaClassDO> getAllModule();
	
	
	/**
	 * 根据身份得到可见的模块
	 */
	public List<MetaClassDO> getAuthModule(Environment env);
	/**
	 * 根据应用系统id得到可见模块
	 */
	public List<MetaClassDO> getModuleByAppId(String appId);
	/**
	 * 根据应用系统id得到可见模块
	 */
	public List<MetaClassDO> getModuleByAppId(Environment  env , String appId);
	/**
	 * 得到菜单下own的实例
	 * @param menuItemId
	 * @return
	 */
	public List<MetaClassDO> getOffspring(String menuItemId);
	/**
	 * 根据displayname得到entity信息
	 * @param displayName
	 * @return
	 */
	public List<MetaClassDO> getByDisplayName(String displayName);
	
}
