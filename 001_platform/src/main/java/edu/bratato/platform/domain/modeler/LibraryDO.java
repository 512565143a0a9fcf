/*
 * JPA entity for one row of PLT_MDL_Library: a named library, the directory its files are saved
 * under, and creator and modifier audit columns. The fields are plain bean properties. The only
 * behaviour is the PrePersist callback, which runs when the persistence provider first persists
 * the entity and gives a blank primary key a UUID, so oid may be left unset before saving. The
 * Swagger annotations only describe the model for generated API documentation and do not change
 * the mapping.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.utils.UUIDGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * 资料库. libraryId 是资料库名（唯一），currentSavePath 是文件保存目录.
 */
@ApiModel(description = "资料库模型")
@Entity
@Table(name = "PLT_MDL_Library")
public class LibraryDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("主键")
    private String oid;

    /**
     * The library name column is limited to 50 characters by its definition.
     */
    @Column(name = "PLT_libraryId", columnDefinition = "varchar(50)")
    @ApiModelProperty(value = "资料库名称", example = "picture_management")
    private String libraryId;

    @Column(name = "PLT_libraryName", columnDefinition = "varchar(50)")
    @ApiModelProperty("资料库显示名")
    private String libraryName;

    /**
     * The save directory is held as a string of up to 300 characters; this class does not check
     * that the directory exists or is writable.
     */
    @Column(name = "PLT_currentSavePath", columnDefinition = "varchar(300)")
    @ApiModelProperty("文件保存路径")
    private String currentSavePath;

    /**
     * No code in this class fills the four audit fields, so they stay null unless they are set
     * before saving. creator and lastModifier are 32 characters wide, the same width as the oid.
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

    public LibraryDO() {
    }

    /**
     * LibraryDaoImpl clears the oid before persist, so a fresh one is generated here.
     */
    @PrePersist
    private void fillOid() {
        // Both null and the empty string count as missing, so an oid of "" is replaced too. Any
        // non-empty oid is kept as given, with no check that it is free.
        if (oid == null || oid.isEmpty()) {
            oid = UUIDGenerator.getUUID();
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getCurrentSavePath() {
        return currentSavePath;
    }

    public void setCurrentSavePath(String currentSavePath) {
        this.currentSavePath = currentSavePath;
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
