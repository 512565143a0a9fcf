package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.Oper2C2VDO;

import java.util.List;

/**
 * Persistence contract for operation links between an operation, a class and a view, all
 * identified by names. Get, delete and getOperByC2V each have a second form that adds the relation
 * name as an extra key.
 */
public interface IOper2C2VDao {
	/*
	 * 创建实体和视图之间的关联关系节点
	 * 
	 * @param oper2c2vDO DO对象
	 */
	public Oper2C2VDO createOper2C2V(Oper2C2VDO oper2c2vDO);
	
	/*
	 * 更新实体和视图之间的关联关系节点
	 * 
	 * @param oper2c2vDO DO对象
	 */
	public boolean updateOper2C2V(Oper2C2VDO oper2c2vDO);
	
	/*
	 * 删除实体和视图之间的关联关系节点
	 * @param classNameEn 实体名
	 * @param oprNameEn 操作名
	 */
	public boolean deleteOper2C2V(String operName, String className, String viewName);
	
	/**
	 * 删除实体和视图之间的关联关系节点
	 * @param operName
	 * @param className
	 * @param viewName
	 * @param relName
	 * @return
	 */
	public boolean deleteOper2C2V(String operName, String className, String viewName, String relName);
	
	/*
	 * 删除给定实体的相关所有操作
	 * @param className 实体名
	 */
	public boolean deleteOperByClass(String className);

	/*
	 * 删除给定视图的相关所有操作
	 * @param viewName 视图名
	 */
	public boolean deleteOperByView(String viewName);

	/*
	 * 获取给定实体名、操作名、视图名的Oper2C2V对象
	 * @classNameEn 实体名
	 * @oprNameEn 操作名
	 * @recviewNameEn 视图名
	 */
	public Oper2C2VDO getOper2C2V(String operName, String className, String viewName);
	
	/**
	 * Four-key form of the lookup above, adding the relation name.
	 */
	public Oper2C2VDO getOper2C2V(String operName, String className, String viewName, String relName);
	
	/*
	 * 获取给定实体名的相关所有操作
	 * @param classNameEn 实体名
	 */
	public List<Oper2C2VDO> getOperByClass(String className);

	/*
	 * 获取给定视图名的相关所有操作
	 * @param viewNameEn 实体名
	 */
	public List<Oper2C2VDO> getOperByView(String viewName);
	
	/**
	 * 获取指定操作对应的实体
	 * @param operName
	 * @return
	 */
	public List<Oper2C2VDO> getClassByOper(String operName);
	
	/**
	 * 获取给定实体名、视图名的相关所有操作
	 * @param classNameEn
	 * @param recViewNameEn
	 * @return
	 */
	public List<Oper2C2VDO> getOperByC2V(String className, String viewName);
	
	/**
	 * Adds the relation name to the class and view filter.
	 */
	public List<Oper2C2VDO> getOperByC2V(String className, String viewName, String relName);
	
	/**
	 * 根据操作名删除所有实体视图操作提供关系（单纯的，不包含视图）
	 * @param operName
	 * @return
	 */
	public boolean deleteOperByOprName(String operName);

}
