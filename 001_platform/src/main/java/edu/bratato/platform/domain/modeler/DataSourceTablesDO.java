/*
 * Read-only JPA view of table metadata, where each instance names one table in one external data
 * source. It also records the connection details the table was read through: type, version, host,
 * port, user and database. Like DataSourceColumnsDO it is @Immutable, so the setters affect only
 * the object in memory. It declares no constructor and relies on the implicit no-argument one.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;

/**
 * 数据源探测结果中的一张表: 一行 plt_default_detect_tables. 该外部表由数据连接适配器提供, 每次探测前
 * 由 MetaModelService 改写其连接选项, 再以 native 查询读出本实体.
 * Mapped through @Subselect, not @Table, so schema generation never tries to create the foreign
 * table; the native queries read it directly.
 */
@Entity
@Immutable
@Subselect("select * from plt_default_detect_tables")
public class DataSourceTablesDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * If plt_oid repeats, the rows collapse into one instance within a persistence context, just
     * as with the column view.
     */
    @Id
    @Column(name = "plt_oid")
    private String oid;

    /**
     * Raw text, not a Date; nothing parses it on load.
     */
    @Column(name = "plt_createtime")
    private String createTime;

    @Column(name = "plt_type")
    private String type;

    @Column(name = "plt_version")
    private String version;

    @Column(name = "plt_datasource_oid")
    private String dataSourceOid;

    @Column(name = "plt_datasource_name")
    private String dataSourceName;

    @Column(name = "plt_database")
    private String dataBase;

    @Column(name = "plt_host")
    private String host;

    /**
     * port is a String here, while DataSourceDO stores an Integer, so comparing the two needs a
     * conversion.
     */
    @Column(name = "plt_port")
    private String port;

    @Column(name = "plt_user")
    private String user;

    /**
     * dataSourceOid, tableSchema and tableName are shared with DataSourceColumnsDO; no association
     * is mapped, so pairing columns with their table means joining on these fields.
     */
    @Column(name = "plt_table_schema")
    private String tableSchema;

    @Column(name = "plt_table_name")
    private String tableName;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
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
}
