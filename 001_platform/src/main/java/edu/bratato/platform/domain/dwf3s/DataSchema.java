/*
 * Mutable holder tying a table name to its data source and to its list of column descriptions.
 * DataSourceUtils searches that list to find primary-key and named columns.
 */
package edu.bratato.platform.domain.dwf3s;

import edu.bratato.platform.domain.modeler.MetaDataSourceDO;

import java.util.ArrayList;
import java.util.List;

/**
 * 外部数据源中一张数据表的结构: 所在数据源, 表名及各列.
 */
public class DataSchema {

    private MetaDataSourceDO dataSource;

    private String tableName;

    /**
     * Starts as an empty list, but the setter accepts null. This is why DataSourceUtils checks the
     * list for null before looping over it.
     */
    private List<ColumnSchema> columnSchemaList = new ArrayList<>();

    public MetaDataSourceDO getDataSource() {
        return dataSource;
    }

    public void setDataSource(MetaDataSourceDO dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the live list, so adding to it changes this schema.
     */
    public List<ColumnSchema> getColumnSchemaList() {
        return columnSchemaList;
    }

    public void setColumnSchemaList(List<ColumnSchema> columnSchemaList) {
        this.columnSchemaList = columnSchemaList;
    }
}
