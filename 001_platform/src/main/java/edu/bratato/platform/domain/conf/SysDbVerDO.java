/*
 * JPA entity for table plt_sys_dbversions, holding one database upgrade script per row. Each row
 * records the script's text and name, the version tag it belongs to, the latest database and
 * system versions, and when the script was created and executed. The column definitions fix the
 * SQL types, and the two timestamps default to now() when the schema is generated from these
 * mappings.
 */
package edu.bratato.platform.domain.conf;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "plt_sys_dbversions")
public class SysDbVerDO implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No generation strategy is declared, so callers must set this string key, at most 32
     * characters, before persisting.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String oid;

    /**
     * The now() default fills the column only when an insert leaves it out.
     */
    @Column(name = "plt_createtime", columnDefinition = "timestamp default now()")
    @ApiModelProperty("升级脚本创建的时间")
    private Date createTime;

    @Column(name = "plt_updatetime", columnDefinition = "timestamp default now()")
    @ApiModelProperty("升级脚本被执行的时间")
    private Date updateTime;

    /**
     * The tag and version columns are varchar(100), so longer values will not fit.
     */
    @Column(name = "plt_dwfstarttag", columnDefinition = "varchar(100)")
    @ApiModelProperty("升级脚本对应的版本号")
    private String dwfStartTag;

    @Column(name = "plt_dbscriptver", columnDefinition = "varchar(100)")
    @ApiModelProperty("升级脚本名称")
    private String dbScriptVer;

    @Column(name = "plt_dblatestver", columnDefinition = "varchar(100)")
    @ApiModelProperty("最新数据库版本")
    private String dbLatestVer;

    @Column(name = "plt_dwflatesttag", columnDefinition = "varchar(100)")
    @ApiModelProperty("最新系统版本")
    private String dwfLatestTag;

    /**
     * Mapped to a text column so the full script body is stored without the length limit of the
     * varchar columns.
     */
    @Column(name = "plt_script", columnDefinition = "text")
    @ApiModelProperty("升级脚本内容")
    private String script;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getDwfStartTag() {
        return dwfStartTag;
    }

    public void setDwfStartTag(String dwfStartTag) {
        this.dwfStartTag = dwfStartTag;
    }

    public String getDbScriptVer() {
        return dbScriptVer;
    }

    public void setDbScriptVer(String dbScriptVer) {
        this.dbScriptVer = dbScriptVer;
    }

    public String getDbLatestVer() {
        return dbLatestVer;
    }

    public void setDbLatestVer(String dbLatestVer) {
        this.dbLatestVer = dbLatestVer;
    }

    public String getDwfLatestTag() {
        return dwfLatestTag;
    }

    public void setDwfLatestTag(String dwfLatestTag) {
        this.dwfLatestTag = dwfLatestTag;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
