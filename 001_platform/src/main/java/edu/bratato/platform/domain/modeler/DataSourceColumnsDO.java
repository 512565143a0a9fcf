/*
 * Read-only JPA view of column metadata, where each instance describes one column of one table in
 * one data source. Its data type and its nullable, primary-key and foreign-key flags are all held
 * as plain strings. @Immutable stops Hibernate from dirty-checking these instances, so the setters
 * change only the Java object and nothing they set is written back. No constructor is declared, so
 * the provider uses the implicit public no-argument one.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;

/**
 * 数据源探测结果中的一列: 一行 plt_default_detect_columns. 该外部表由数据连接适配器提供, 每次探测前
 * 由 MetaModelService 改写其连接选项, 再以 native 查询读出本实体.
 * Mapped through @Subselect, not @Table, so schema generation never tries to create the foreign
 * table; the native queries read it directly.
 */
@Entity
@Immutable
@Subselect("select * from plt_default_detect_columns")
public class DataSourceColumnsDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * plt_oid is the only identity. If the source repeats an oid, Hibernate returns the same
     * instance for both rows within one persistence context, and the second row's values are lost.
     */
    @Id
    @Column(name = "plt_oid")
    private String oid;

    /**
     * Held as String, not Date, so the source text is kept unparsed; comparing or sorting these
     * values compares text, not time.
     */
    @Column(name = "plt_createtime")
    private String createTime;

    @Column(name = "plt_datasource_oid")
    private String dataSourceOid;

    @Column(name = "plt_datasource_name")
    private String dataSourceName;

    /**
     * Together with tableSchema and tableName, this locates the column's table, using the same
     * three fields that DataSourceTablesDO carries.
     */
    @Column(name = "plt_database")
    private String dataBase;

    @Column(name = "plt_table_schema")
    private String tableSchema;

    @Column(name = "plt_table_name")
    private String tableName;

    @Column(name = "plt_column_name")
    private String columnName;

    @Column(name = "plt_data_type")
    private String dataType;

    //  是否可空
    @Column(name = "plt_is_nullable")
    private String isNullable;

    //  "Y" 表示是主键列
    @Column(name = "plt_primary_key")
    private String isPrimaryKey;

    /**
     * Raw text like the other two flags; nothing converts it to Boolean, so callers compare the
     * string values themselves.
     */
    @Column(name = "plt_foreign_key")
    private String isForeignKey;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDataSourceOid() {
        return dataSourceOid;
    }

    public void setDataSourceOid(String dataSourceOid) {
        this.dataSourceOid = dataSourceOid;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataBase() {
        return dataBase;
    }

    public void setDataBase(String dataBase) {
        this.dataBase = dataBase;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public void setTableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getIsNullable() {
        return isNullable;
    }

    public void setIsNullable(String isNullable) {
        this.isNullable = isNullable;
    }

    public String getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(String isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    public String getIsForeignKey() {
        return isForeignKey;
    }

    public void setIsForeignKey(String isForeignKey) {
        this.isForeignKey = isForeignKey;
    }
}
