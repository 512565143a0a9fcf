package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.DataDictDO;

import java.util.List;

/**
 * Persistence contract for data dictionary entries, addressable by oid or by type.
 * getDataDictByType returns one entry, while getKeyValuesByType returns a list. getDataDicts and
 * getAllDataDicts both return lists.
 */
public interface IDataDictDao {
	/*
	 * 创建数据字典
	 * 
	 * @param dataDict
	 * @return 数据字典
	 */
	public DataDictDO createDataDict(DataDictDO dataDict);
	
	/*
	 * 更新数据字典
	 * 
	 * @param dataDict
	 * @return 操作是否成功
	 */
	public boolean updateDataDict(DataDictDO dataDict);
	
	/*
	 * 根据唯一标识删除数据字典
	 * 
	 * @param dataDictId
	 * @return 操作是否成功
	 */
	public boolean deleteDataDict(String dataDictId);
	
	/*
	 * 根据类型，删除数据字典
	 * @param type
	 * @return 操作是否成功
	 */
	public boolean delDataDictByType(final String type);
	/*
	 * 获取系统中所有数据字典的type列表
	 * 
	 * @return 数据字典的type列表
	 */
	public List<DataDictDO> getDataDicts();

	/*
	 * 获取系统中所有数据字典
	 * 
	 * @return 数据字典
	 */
	public List<DataDictDO> getAllDataDicts();

	/*
	 * 根据唯一标识获取数据字典
	 * 
	 * @param dataDictId
	 * @return 数据字典
	 */
	public DataDictDO getDataDictByOid(String dataDictId);

	/*
	 * 根据类型，获取数据字典
	 * 
	 * @param type
	 * @return 数据字典
	 */
	public DataDictDO getDataDictByType(String type);
	
	/**
	 * 根据访问规则的类型得到存储在数据字典中的所有权限项名称
	 * @param oid
	 * @return
	 */
	public List<DataDictDO> getKeyValuesByType(final String oid);
	

}
