/*
 * Maps a row of PLT_MDL_MetaDataSource holding what is needed to reach an external database: its
 * type, server address and port, account, database name and version, plus a description and audit
 * fields. It carries no Swagger annotations and maps no relationships. Because @Id is on a field,
 * JPA uses field access, and every field is filled either by the provider on load or by callers
 * through setters.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 外部数据源 (postgres_fdw 等外部表接入使用). 与 MetaDataSourceDO 映射同一张表 PLT_MDL_MetaDataSource,
 * 同名字段使用相同的列.
 */
@Entity
@Table(name = "PLT_MDL_MetaDataSource")
public class DataSourceDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator: the DAO assigns a UUID unless the caller keeps its own oid.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String oid;

    //  数据源名称
    @Column(name = "PLT_dataSourceName", columnDefinition = "varchar(100)")
    private String dataSourceName;

    //  数据源类型
    @Column(name = "PLT_dataSourceType", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    private DataSourceType dataSourceType;

    /**
     * Any string up to 100 characters is accepted here; the mapping applies no format check.
     */
    @Column(name = "PLT_serverIp", columnDefinition = "varchar(100)")
    private String serverIp;

    /**
     * Integer, so an unset port stays null; code that builds a connection from it has to handle
     * that null itself.
     */
    @Column(name = "PLT_serverPort", columnDefinition = "integer")
    private Integer serverPort;

    @Column(name = "PLT_userName", columnDefinition = "varchar(100)")
    private String userName;

    @Column(name = "PLT_password", columnDefinition = "varchar")
    private String password;

    @Column(name = "PLT_dataBaseName", columnDefinition = "varchar(100)")
    private String dataBaseName;

    //  数据库版本, 如 SQLSERVER 的 2012/2014/2016
    @Column(name = "PLT_dataBaseVersion", columnDefinition = "varchar(50)")
    private String dataBaseVersion;

    /**
     * An unbounded varchar, because columnDefinition is passed to the generated DDL exactly as
     * written.
     */
    @Column(name = "PLT_description", columnDefinition = "varchar")
    private String description;

    @Column(name = "PLT_creator", columnDefinition = "varchar(32)")
    private String creator;

    @Column(name = "PLT_createTime", columnDefinition = "timestamp")
    private Date createTime;

    @Column(name = "PLT_lastModifier", columnDefinition = "varchar(32)")
    private String lastModifier;

    @Column(name = "PLT_lastModifyTime", columnDefinition = "timestamp")
    private Date lastModifyTime;

    /**
     * This is the only constructor, used by the provider when loading and by callers that then
     * fill the fields through setters.
     */
    public DataSourceDO() {
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Loaded from the stored constant name. A name with no matching DataSourceType constant makes
     * loading the row fail, and any constant name longer than 20 characters cannot be stored.
     */
    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseVersion() {
        return dataBaseVersion;
    }

    public void setDataBaseVersion(String dataBaseVersion) {
        this.dataBaseVersion = dataBaseVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object also change this
     * entity.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
