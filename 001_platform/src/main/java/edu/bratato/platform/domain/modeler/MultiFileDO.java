/*
 * JPA entity recording one uploaded file in PLT_MDL_MultiFile: the name it was saved under, its
 * display name with extension, its size in kilobytes and its path, plus creator and modifier audit
 * columns. Unlike LibraryDO, it has no persist callback and no generator on its key. The caller
 * therefore has to set oid before saving, because Hibernate rejects persisting an assigned
 * identifier that is null. The Swagger annotations only describe the fields for generated API
 * documentation.
 */
package edu.bratato.platform.domain.modeler;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 多文件上传记录. filePath 是相对 tomcat webapps 的路径.
 */
@ApiModel(description = "多文件信息模型")
@Entity
@Table(name = "PLT_MDL_MultiFile")
public class MultiFileDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is an assigned varchar(32); it is never generated here.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("主键")
    private String oid;

    /**
     * Each file carries two names, and they can differ: filename is the name the file was saved
     * under, and cname is the readable name including its extension.
     */
    @Column(name = "PLT_filename", columnDefinition = "varchar(255)")
    @ApiModelProperty("保存的文件名")
    private String filename;

    @Column(name = "PLT_cname", columnDefinition = "varchar(255)")
    @ApiModelProperty("文件中文名（含扩展名）")
    private String cname;

    /**
     * The size is a Double in kilobytes, so fractions are kept: a 1536-byte file gives 1536 / 1024
     * = 1.5. The conversion is done before the setter is called.
     */
    @Column(name = "PLT_fileSizeKb")
    @ApiModelProperty("文件大小(KB)")
    private Double fileSizeKb;

    /**
     * The path is limited to 300 characters by the column definition.
     */
    @Column(name = "PLT_filePath", columnDefinition = "varchar(300)")
    @ApiModelProperty("文件路径")
    private String filePath;

    /**
     * This class does not fill the audit columns; they stay null unless set before saving.
     */
    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    @ApiModelProperty("创建人")
    private String creator;

    @Column(name = "plt_createTime", columnDefinition = "timestamp")
    @ApiModelProperty("创建时间")
    private Date createTime;

    @Column(name = "plt_lastModifier", columnDefinition = "varchar(32)")
    @ApiModelProperty("最近更新人")
    private String lastModifier;

    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp")
    @ApiModelProperty("最近更新时间")
    private Date lastModifyTime;

    /**
     * JPA no-argument constructor; every field starts null, including oid.
     */
    public MultiFileDO() {
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public Double getFileSizeKb() {
        return fileSizeKb;
    }

    public void setFileSizeKb(Double fileSizeKb) {
        this.fileSizeKb = fileSizeKb;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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
