/*
 * JPA entity for one row of PLT_MDL_MetaClass, the single table that holds several kinds of model
 * element. classCategory tells the kinds apart and classType narrows each one further. A class
 * points to its parent by name through parentClass, not by oid. Some fields, such as appId,
 * dataSourceOid and primaryKey, matter only for certain kinds. The class is plain state with bean
 * accessors; a new instance starts as non-system, with modifyTime set to the moment it is built.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.ClassType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 类元数据. 实体类、关联类、模块类与操作都存放在此表中, 以 classCategory 区分.
 */
@Entity
@Table(name = "PLT_MDL_MetaClass")
public class MetaClassDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator: the DAO assigns a UUID unless the caller keeps its own oid.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  类英文名 (操作类中即为操作名)
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    private String className;

    //  类显示名
    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String displayName;

    /**
     * The type is stored by enum constant name. If a ClassType constant is renamed, rows written
     * with the old name no longer load, while reordering the constants is harmless.
     */
    @Column(name = "PLT_classType", columnDefinition = "varchar(30)")
    @Enumerated(EnumType.STRING)
    private ClassType classType;

    /**
     * The category is also stored by name. Because every kind shares this table, reading only one
     * kind means filtering on this column.
     */
    @Column(name = "PLT_classCategory", columnDefinition = "varchar(30)")
    @Enumerated(EnumType.STRING)
    private ClassCategory classCategory;

    //  父类名
    @Column(name = "PLT_parentClass", columnDefinition = "varchar(100)")
    private String parentClass;

    //  是否是平台内置类
    @Column(name = "PLT_isSystem")
    private boolean isSystem = false;

    /**
     * Integer state code. This class defines no range for it, and an unset value is stored as
     * NULL, not 0.
     */
    @Column(name = "PLT_state", columnDefinition = "integer")
    private Integer state;

    //  类的包路径, 或系统操作的插件路径(脚本)
    @Column(name = "PLT_packagePath", columnDefinition = "text")
    private String packagePath;

    //  表名前缀; 外部实体类为 "<schema>.<外部表名>"
    @Column(name = "PLT_zoneName", columnDefinition = "varchar")
    private String zoneName;

    /**
     * The initialiser sets this to the construction time. The column default now() applies only to
     * inserts that leave the column out.
     */
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    //  应用ID, 只对模块类有意义
    @Column(name = "PLT_appId", columnDefinition = "varchar(32)")
    private String appId;

    //  数据源oid, 对外部数据源引入的实体类有意义
    @Column(name = "PLT_dataSourceOid", columnDefinition = "varchar(32)")
    private String dataSourceOid;

    //  自定义主键
    @Column(name = "PLT_primaryKey", columnDefinition = "varchar(100)")
    private String primaryKey;

    /**
     * JPA no-argument constructor. isSystem starts false and modifyTime is set to the construction
     * time.
     */
    public MetaClassDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ClassType getClassType() {
        return classType;
    }

    public void setClassType(ClassType classType) {
        this.classType = classType;
    }

    public ClassCategory getClassCategory() {
        return classCategory;
    }

    public void setClassCategory(ClassCategory classCategory) {
        this.classCategory = classCategory;
    }

    public String getParentClass() {
        return parentClass;
    }

    public void setParentClass(String parentClass) {
        // The parent is held as a className string, so the link holds only while the parent keeps
        // that name.
        this.parentClass = parentClass;
    }

    /**
     * The getIsSystem/setIsSystem pair gives the bean property isSystem, as in MetaClassBO.
     */
    public boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) {
        // isSystem is a primitive field, so it cannot hold a NULL from PLT_isSystem; rows need a
        // value in that column to load.
        this.isSystem = isSystem;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        // The column definition gives zoneName no length limit. For external entity classes, the
        // schema and the table name are packed into this one string.
        this.zoneName = zoneName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDataSourceOid() {
        return dataSourceOid;
    }

    public void setDataSourceOid(String dataSourceOid) {
        this.dataSourceOid = dataSourceOid;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
