/*
 * JPA entity binding an operation, by name, to a class, a view and an association class in
 * PLT_MDL_R_Oper2C2V. At that binding it also carries its own display name, path, note, icon,
 * parameter and extension text. It is the only entity in this package whose key uses
 * @GeneratedValue: Hibernate's uuid strategy produces the id when the entity is persisted. All
 * references are plain names, so no foreign key ties a binding to an operation or class row.
 * isInherited starts false and modifyTime is set to the construction time.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 操作 与 类-视图(-关联类) 的绑定关系. viewName 或 relName 为 "*" 时表示对所有视图/关联类生效.
 */
@Entity
@Table(name = "PLT_MDL_R_Oper2C2V")
public class Oper2C2VDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // The DAO clears the id before persisting, so a 32-character hex id is generated here.
    @Id
    @GeneratedValue(generator = "oper2c2v-uuid")
    @GenericGenerator(name = "oper2c2v-uuid", strategy = "uuid")
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  操作名
    @Column(name = "PLT_operName", columnDefinition = "varchar(100)")
    private String operName;

    //  绑定的类名
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    private String className;

    //  绑定的视图名
    @Column(name = "PLT_viewName", columnDefinition = "varchar(100)")
    private String viewName;

    //  绑定的关联类名
    @Column(name = "PLT_relName", columnDefinition = "varchar(100)")
    private String relName;

    //  是否被子类继承
    @Column(name = "PLT_isInherited")
    private boolean isInherited = false;

    //  绑定处的显示名, 为空时使用操作本身的显示名
    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String diplayName;

    /**
     * The path is stored as unbounded text.
     */
    @Column(name = "PLT_path", columnDefinition = "text")
    private String path;

    @Column(name = "PLT_note", columnDefinition = "varchar")
    private String note;

    @Column(name = "PLT_icon", columnDefinition = "varchar")
    private String icon;

    /**
     * parameter and extend are free text of any length; this class defines no format for them.
     */
    @Column(name = "PLT_parameter", columnDefinition = "text")
    private String parameter;

    @Column(name = "PLT_extend", columnDefinition = "text")
    private String extend;

    /**
     * This is set when the object is built; nothing here updates it when the binding changes.
     */
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    /**
     * JPA no-argument constructor; the id stays null until generation at persist.
     */
    public Oper2C2VDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * viewName is stored as given, including the "*" value; this class does not interpret it.
     */
    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getRelName() {
        return relName;
    }

    /**
     * relName is likewise stored as given, "*" included.
     */
    public void setRelName(String relName) {
        this.relName = relName;
    }

    public boolean isInherited() {
        return isInherited;
    }

    public void setInherited(boolean inherited) {
        this.isInherited = inherited;
    }

    // The accessor name keeps the spelling its callers use.
    public String getDiplayName() {
        return diplayName;
    }

    public void setDiplayName(String diplayName) {
        this.diplayName = diplayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
