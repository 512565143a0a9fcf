package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;

import java.util.List;

/**
 * Persistence contract for meta attributes, keyed by name for lookup and by oid for deletion.
 * Listing comes in paged and unpaged forms. getAttrCount has matching overloads with and without a
 * condition, so a page count can use the same condition as the paged blurQueryMetaAttrByKeyWord.
 * deleteMetaAttributeEn is documented to remove class links before the attribute itself.
 */
public interface IMetaAttributeEnDao {
	
	/*
	 * 根据元属性的名字获取元属性
	 * @param attrNameEn 元属性名
	 * @return MetaAttributeEntity
	 */
	public MetaAttributeDO getMetaAttributeEn(String attrNameEn);
	
	/*
	 * 创建元属性
	 * @param attrEn 经过转换后的元属性
	 */
	public MetaAttributeDO createMetaAttributeEn(MetaAttributeDO attrEn, boolean useOwnOid);
	
	/*
	 * 修改元属性
	 * @param attrEn 经过转换后的元属性
	 */
	public boolean updateMetaAttributeEn(MetaAttributeDO attrEn);
	
	/*
	 * 应该删除的是实体元属性关系，在删除实体元属性关系时同时删除只含有该元属性的实体元属性关系
	 * 删除元属性，先查询该元属性建立的实体元属性关联数量，若数量大于0，先删除实体元属性关系再删除该元属性。
	 * 否则直接删除元属性
	 * @oid 元属性Id
	 */
	public boolean deleteMetaAttributeEn(String oid);
	
	/*
	 * 通过元属性名查找元属性Id
	 * @attrEnName 元属性名
	 * @return 元属性Id
	 */
	public String getIdByName(String attrEnName);

	/*
	 * 判断是否有该名称的属性
	 * 
	 * @param attrName
	 * @return true表示有该属性，false表示没有该属性
	 */
	public boolean hasAttribute(String attrName);
	
	/*
	 * 获取所有的元属性
	 * 
	 * @return List<MetaAttributeDO> 元属性列表集合
	 */
	public List<MetaAttributeDO> getAllMetaAttributeEn(final int pageNum,final int pageSize);
	/*
	 * 获取所有元属性的数量
	 * 
	 * @return int number 返回所有元属性的个数
	 */
	public int getAttrCount();
	/*
	 * 根据查询条件获取所有元属性的数量
	 * 
	 * @param condition 查询条件
	 * @return int number 返回所有元属性的个数
	 */
	public int getAttrCount(String condition);
	/*
	 * 获取所有的元属性
	 * 
	 * @return List<MetaAttributeDO> 元属性列表集合
	 */
	public List<MetaAttributeDO> getAllMetaAttributeEn();
	
	
	
	/**
	 * 根据查询条件查询属性
	 * @param like
	 * @return
	 */
	public List<MetaAttributeDO> blurQueryMetaAttrByKeyWord(String like);
	
	/**
	 * 根据属性的显示名称进行查找
	 * @return
	 */
	public List<MetaAttributeDO> getMetaAttrEnByDisName(final String attrNameOrDisName);

	
	/**
	 * 根据属性名称或显示名称进行模糊查找
	 * @param strNameEn
	 * @param strDisplayName
	 * @return
	 */
	public List<MetaAttributeDO> getMetaAttrEnByLikeNameOrDisplayName(String strNameEn, String strDisplayName);

	/*
	 * 根据查询条件获取所有元属性的IDs
	 * 
	 * @param condition 查询条件
	 * @return List<MetaAttributeDO> 元属性列表集合
	 */
	public List<MetaAttributeDO> blurQueryMetaAttrByKeyWord(String condition, final int pageNumber, final int pageSize);
}
