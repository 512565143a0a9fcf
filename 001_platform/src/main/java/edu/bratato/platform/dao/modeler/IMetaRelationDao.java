package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MetaRelationDO;

import java.util.List;

/**
 * Persistence contract for relations between meta classes. The AsLeft and AsRight queries take a
 * class id. The plain forms return relations where the class is the source or the target
 * respectively. The All forms return relations where the class appears on either side.
 */
public interface IMetaRelationDao {
	/*
	 * 创建实体之间的关联关系
	 * 
	 * @param relationship DO对象
	 * @return 是否创建成功
	 */
	public boolean createMetaRelationEntity(MetaRelationDO relationship);

	/*
	 * 通过主键ID查询指定的关联关系
	 * @id 关联关系的唯一标识
	 * @return 关联关系
	 */
	public MetaRelationDO getMetaRelationEntityById(String id);
	
	/*
	 * 通过关联名称获取到关联Id
	 * @relationName 关联名称
	 * @return Id
	 */
	public String getIdByName(String relationName);
	
	
	/*
	 * 通过关联名称查询指定的关联关系
	 * @relationName 关联的名字
	 * @return 关联关系
	 */
	public MetaRelationDO getMetaRelationEntityByName(String relationName);

	
	/*
	 * 修改两个实体之间的关联表
	 * @param relationship 关联关系
	 */
	public void updateMetaRelationEntity(MetaRelationDO relationship);

	/*
	 * 根据主键ID删除某个关联关系
	 * @id 主键对象
	 */
	public void deleteRelation(String id);

	/*
	 * 查询实体之间的所有关联关系
	 * @return 所有的关联关系
	 */
	public List<MetaRelationDO> getAllRelations();
	
	/*
	 * 查询元实体作源实体的所有关联关系
	 * @fromEntityNameEn 源实体名
	 * @return 所有的关联关系
	 */
	
	public List<MetaRelationDO> getRelationsAsLeft(final String fromEntityId);
	
	/*
	 * 查询元实体作源实体或目的实体的所有关联关系
	 * @fromEntityNameEn 源实体名
	 * @return 所有的关联关系
	 */
	public List<MetaRelationDO> getAllRelationsAsLeft(final String fromEntityId);
	
	/*
	 * 查询元实体作目的实体的所有关联关系
	 * @toEntityNameEn 目的实体名
	 * @return 所有的关联关系
	 */
	public List<MetaRelationDO> getRelationsAsRight(final String toEntityId);
	
	/*
	 * 查询元实体作源实体或目的实体的所有关联关系
	 * @toEntityNameEn 目的实体名
	 * @return 所有的关联关系
	 */
	public List<MetaRelationDO> getAllRelationsAsRight(final String toEntityId);
}
