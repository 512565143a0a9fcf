package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;

import java.util.List;

/**
 * Reads table metadata from a data source and sets attribute defaults. Overloads that take
 * dataSourceName select the data source explicitly.
 */
public interface IMetaResourceDao {
	
	
	/**
	 * 获取所有的表名
	 * @return List<String> 所有表名
	 */
	public List<String> getTables(String dataSourceName);
	
	/**
	 * isWithView chooses whether views are listed along with tables.
	 */
	public List<String> getTables(String dataSourceName,Boolean isWithView);
	/**
	 * 检查表是否存在
	 * @param tableName
	 * @return boolean true or false
	 */
	public boolean checkTableExists(String tableName);
	
	public boolean checkTableExists(final String dataSourceName,final String tableName);

	
	/**
	 * 根据表名获取表的所有列
	 * @param tabName
	 * @return List<String> 列名
	 */
	public List<String> getTableColumns(String tabName);
	
	/**
	 * 根据表名获取表的所有列的详细信息
	 * @param tabName
	 * @return List<MetaAttributeDO> 列的详细信息
	 */
	public List<MetaAttributeDO> getTableColumnsDetail(String tabName);
	
	public List<MetaAttributeDO> getTableColumnsDetail(String dataSourceName, String tabName);
	
	/**
	 * 根据表名获取所有主键
	 * @param tabName
	 * @return List<String> 主键名
	 */
	public List<String> getPrimaryKeys(String tabName);
	
	/**
	 * 根据表名获取某个主键
	 * @param tabName
	 * @return String 主键名
	 */
	public String getPrimaryKey(String tabName);
	
	/**
	 * 设置属性的默认值
	 * @param attr - 元属性
	 * @param tableName - 表名
	 * @param columnName - 列名
	 */
	public void setDefaultValue(MetaAttributeDO attr, String tableName, String columnName);
	/**
	 * Sets the default from a given value and type rather than from a table column.
	 */
	public void setDefaultValue(MetaAttributeDO attr,  AttributeValueType javaType, String defaultValue);

}
