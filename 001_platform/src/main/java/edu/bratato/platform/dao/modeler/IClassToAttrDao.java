package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;

import java.util.List;

/**
 * Persistence contract for links between meta classes and meta attributes, both identified by
 * name.
 */
public interface IClassToAttrDao {
	/*
	 * 获得指定实体的所有元属性关系
	 * @param classNameEn 实体名
	 * @return 实体的所有元属性关系
	 */
	public List<ClassToAttributeDO> getAttrByClass(String className);
	
	/*
	 * 获得所有的实体属性关系
	 * @return 实体和元属性关系的集合
	 */
	public List<ClassToAttributeDO> getAllAttr();
	
	/*
	 * 判断实体中是否存在指定的元属性
	 * @param classNameEn 实体名
	 * @param attrNameEn 元属性名
	 * @return true表示存在，false表示不存在
	 */
	public boolean hasAttribute(String className, String attrName);
	
	/*
	 * 创建元属性和元实体之间的关系
	 * @param attrClass 要创建的关系
	 * @return 创建完成后的实体元属性关系
	 */
	public ClassToAttributeDO createClassToAttributeEn(ClassToAttributeDO attrClass);
	
	/*
	 * 更新元属性和元实体之间的关系
	 * @param attrClass 要更新的关系
	 */
	public boolean updateClassToAttrEn(ClassToAttributeDO attrClass);
	
	/*
	 * 删除指定实体的所有元属性关系
	 * @param classNameEn 实体名
	 */
	public boolean deleteAttrByClass(String className);
	
	/*
	 * 删除指定的元属性
	 * @param className 实体名
	 * @param attrName 元属性名
	 */
	public boolean deleteAttrToClass(String className, String attrName);
	
	/*
	 * 判断指定的元属性是否已与实体建立关系
	 * @param attrNameEn 元属性名
	 * @return true表示存在，false表示不存在
	 */
	public boolean attrInUsing(String attrName);
	
	/*
	 * 获取指定实体和指定属性的实体属性关联关系
	 * @param classNameEn
	 * @param attrNameEn
	 * @return ClassToAttributeEntity
	 */
	public ClassToAttributeDO getAttrToClass(String className, String attrName);
	
	/*
	 * 获得指定元属性所在的所有实体名
	 * @param attrNameEn 元属性名
	 * @return List<String> 实体名列表
	 */
	public List<String> getClassByAttr(String attrName);
	
	/*
	 * 获取某一元实体中含有的某属性在其他实体中同名属性集合
	 * @param className1 一个实体名
	 * @param className2 另一个实体名
	 * @return 存放同名属性的List
	 */
	public List<MetaAttributeDO> getSameAttr(String className1, String className2);
}
