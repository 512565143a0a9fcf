package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;

import java.util.List;

/**
 * Persistence contract for meta data sources. As with schema data sources, names are not unique:
 * getMetaDataSourcesByName can return several live entries, and getAllDataSources also includes
 * deleted ones.
 */
public interface IMetaDataSourceDao {
	/*
	 * 新建一个数据源实体
	 * @dataSource
	 * @return 元数据源
	 */
	public MetaDataSourceDO createDataSource(MetaDataSourceDO dataSource, boolean useOwnOid);
	
	/*
	 * 更新数据源信息
	 * @dataSource
	 * @return 操作是否成功
	 */
	public boolean updateDataSource(MetaDataSourceDO dataSource);
	/*
	 * 根据数据源ID查询与之相关的所有元实体
	 * @oid
	 * @return 元实体列表
	 */
	public List<MetaClassDO> getClassesByDataSource(String oid);
	
	
	/*
	 * 根据数据源ID删除一对多数据源
	 * @oid
	 * @return 操作是否成功
	 */
	public boolean deleteDataSource(String oid);
	
	
	/*
	 * 判断数据源中是否存在指定名字的数据源
	 * @dataSourceName
	 * @return true:存在，false:不存在
	 */
	public boolean hasDataSource(String dataSourceName);
	
	
	
	/*
	 * 根据唯一标志查询数据源
	 * @param oid 数据源的唯一标识
	 * @return 数据源oneTOManyDataSourceDO
	 */
	public MetaDataSourceDO getMetaDataSourceByOid(String oid);
	
	
	/*
	 * 根据数据源名称查询未被删除的同名数据源，可能有多个
	 * @param dataSourceName
	 * @return 数据源列表
	 */
	public List<MetaDataSourceDO> getMetaDataSourcesByName(String dataSourceName);
	
	/*
	 * 获取所有的数据源，包括未被删除的，已被删除的和同名数据源
	 * @return 所有数据源列表
	 */
	public List<MetaDataSourceDO> getAllDataSources();
}
