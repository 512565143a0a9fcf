package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;

import java.util.List;

/**
 * Persistence contract for schema data sources. Names are not unique: getSchemaNDataSourcesByName
 * can return several live sources, and getAllSchemaNDataSources also includes deleted ones.
 * getSchemaNDataSourceByOid yields null when nothing matches.
 */
public interface IDataSourceDao {
	/*
	 * 新建一个数据源实体
	 * @dataSource
	 * @return 模式数据源
	 */
	public DataSourceDO createDataSource(DataSourceDO dataSource, boolean useOwnOid);
	
	/*
	 * 根据数据源ID删除模式数据源
	 * @oid
	 * @return 操作是否成功
	 */
	public boolean deleteSchemaNDataSource(String oid);
	
	/*
	 * 更新模式一对多数据源
	 * @dataSource
	 * @return 操作是否成功
	 */
	public boolean updateDataSource(DataSourceDO dataSource);
	
	/*
	 * 根据数据源ID查询与之相关的所有元实体
	 * @oid
	 * @return 元实体列表
	 */
	public List<MetaClassDO> getClassesBySchemaNDataSource(String oid);
	
	/*
	 * 判断数据源中是否存在指定名字的数据源
	 * 
	 * @param dataSourceName 数据源名字
	 * @return 存在true，不存在false
	 */
	public boolean hasSchemaNDataSource(String dataSourceName);
	
	
	/*
	 * 判断指定名字的数据源是否为模式一对多数据源
	 * @param dataSourceName 数据源名字
	 * @return 是true，否false
	 */
	public boolean isSchemaNDataSource(String dataSourceName);
	
	
	/*
	 * 根据唯一标志查询数据源SchemaNDataSourceDO,如果没有找到指定的数据源则返回null
	 * @param oid 数据源的唯一标识
	 * @return 数据源SchemaNDataSourceDO
	 */
	public DataSourceDO getSchemaNDataSourceByOid(String oid);
	
	/*
	 * 根据数据源名称查询未被删除的同名数据源，可能有多个
	 * @param dataSourceName
	 * @return 数据源列表
	 */
	public List<DataSourceDO> getSchemaNDataSourcesByName(String dataSourceName);
	
	/*
	 * 获取所有的数据源，包括未被删除的，已被删除的和同名数据源
	 * 
	 * @return 所有数据源列表
	 */
	public List<DataSourceDO> getAllSchemaNDataSources();
}
