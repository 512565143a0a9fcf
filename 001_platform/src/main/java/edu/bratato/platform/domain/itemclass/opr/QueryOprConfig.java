/*
 * JPA entity holding the configuration of one operation. It stores the authority name, display
 * name, action, condition, icon, owning module, order, parameters, target class, view details,
 * script, implementation type and extension settings. Every property is kept in Root's attrMap and
 * mapped through @Column on its getter. With TABLE_PER_CLASS, each entity subclass has its own
 * complete table, and queries on this type span all those tables.
 */
package edu.bratato.platform.domain.itemclass.opr;

import edu.bratato.platform.domain.itemclass.omf.ItemClass;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * QueryOprConfig, 操作(快速查询操作/全局操作/模块菜单)的配置.
 */
@Entity
@Table(name = "PLT_FPT_QueryOprConfig")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class QueryOprConfig extends ItemClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 操作英文名, 同时是其授权项名.
     */
    @Column(name = "plt_authority", columnDefinition = "VARCHAR(100)")
    public String getAuthority() {
        return (String) attrMap.get("authority");
    }

    public void setAuthority(String authority) {
        attrMap.put("authority", authority);
    }

    /**
     * Display text of up to 100 characters.
     */
    @Column(name = "plt_displayName", columnDefinition = "VARCHAR(100)")
    public String getDisplayName() {
        return (String) attrMap.get("displayName");
    }

    public void setDisplayName(String displayName) {
        attrMap.put("displayName", displayName);
    }

    /**
     * Stored as free text of up to 100 characters; nothing here checks its content.
     */
    @Column(name = "plt_action", columnDefinition = "VARCHAR(100)")
    public String getAction() {
        return (String) attrMap.get("action");
    }

    public void setAction(String action) {
        attrMap.put("action", action);
    }

    /**
     * Limited to 50 characters.
     */
    @Column(name = "plt_conType", columnDefinition = "VARCHAR(50)")
    public String getConType() {
        return (String) attrMap.get("conType");
    }

    public void setConType(String conType) {
        attrMap.put("conType", conType);
    }

    /**
     * An unbounded text column, so long condition expressions fit.
     */
    @Column(name = "plt_conditionExpre", columnDefinition = "text")
    public String getConditionExpre() {
        return (String) attrMap.get("conditionExpre");
    }

    public void setConditionExpre(String conditionExpre) {
        attrMap.put("conditionExpre", conditionExpre);
    }

    /**
     * The icon is a string of up to 200 characters, unlike AppInfoDO, which stores image bytes.
     */
    @Column(name = "plt_icon", columnDefinition = "VARCHAR(200)")
    public String getIcon() {
        return (String) attrMap.get("icon");
    }

    public void setIcon(String icon) {
        attrMap.put("icon", icon);
    }

    /**
     * 所属模块或绑定的类, 如 "Root-xxx".
     */
    @Column(name = "plt_moduleName", columnDefinition = "VARCHAR(200)")
    public String getModuleName() {
        // Up to 200 characters, wider than the other name columns.
        return (String) attrMap.get("moduleName");
    }

    public void setModuleName(String moduleName) {
        attrMap.put("moduleName", moduleName);
    }

    /**
     * Boxed; null when unset. The column name plt_order is also used by Relation, but each entity
     * has its own table.
     */
    @Column(name = "plt_order", columnDefinition = "integer")
    public Integer getOrder() {
        return (Integer) attrMap.get("order");
    }

    public void setOrder(Integer order) {
        attrMap.put("order", order);
    }

    /**
     * An unbounded text column for parameters.
     */
    @Column(name = "plt_params", columnDefinition = "text")
    public String getParams() {
        return (String) attrMap.get("params");
    }

    public void setParams(String params) {
        attrMap.put("params", params);
    }

    /**
     * Up to 100 characters; no check links it to any class definition.
     */
    @Column(name = "plt_targetClass", columnDefinition = "VARCHAR(100)")
    public String getTargetClass() {
        return (String) attrMap.get("targetClass");
    }

    public void setTargetClass(String targetClass) {
        attrMap.put("targetClass", targetClass);
    }

    /**
     * The view name, oid, title and type are four independent columns; nothing here keeps them
     * consistent.
     */
    @Column(name = "plt_viewName", columnDefinition = "VARCHAR(100)")
    public String getViewName() {
        return (String) attrMap.get("viewName");
    }

    public void setViewName(String viewName) {
        attrMap.put("viewName", viewName);
    }

    /**
     * Has the same 32-character width as the plt_oid key column.
     */
    @Column(name = "plt_viewOid", columnDefinition = "VARCHAR(32)")
    public String getViewOid() {
        return (String) attrMap.get("viewOid");
    }

    public void setViewOid(String viewOid) {
        attrMap.put("viewOid", viewOid);
    }

    @Column(name = "plt_viewTitle", columnDefinition = "VARCHAR(100)")
    public String getViewTitle() {
        return (String) attrMap.get("viewTitle");
    }

    public void setViewTitle(String viewTitle) {
        attrMap.put("viewTitle", viewTitle);
    }

    /**
     * Limited to 50 characters.
     */
    @Column(name = "plt_viewType", columnDefinition = "VARCHAR(50)")
    public String getViewType() {
        return (String) attrMap.get("viewType");
    }

    public void setViewType(String viewType) {
        attrMap.put("viewType", viewType);
    }

    /**
     * 操作脚本(JSON).
     */
    @Column(name = "plt_oprScript", columnDefinition = "text")
    public String getOprScript() {
        return (String) attrMap.get("oprScript");
    }

    public void setOprScript(String oprScript) {
        attrMap.put("oprScript", oprScript);
    }

    /**
     * Limited to 50 characters and not restricted to any enum.
     */
    @Column(name = "plt_implementType", columnDefinition = "VARCHAR(50)")
    public String getImplementType() {
        return (String) attrMap.get("implementType");
    }

    public void setImplementType(String implementType) {
        attrMap.put("implementType", implementType);
    }

    /**
     * 扩展设置(JSON).
     */
    @Column(name = "plt_extSettings", columnDefinition = "text")
    public String getExtSettings() {
        return (String) attrMap.get("extSettings");
    }

    public void setExtSettings(String extSettings) {
        attrMap.put("extSettings", extSettings);
    }

    /**
     * Unlike AppInfoDO, it has no default, so it stays null until setModifyTime is called.
     */
    @Column(name = "plt_modifyTime", columnDefinition = "timestamp")
    public Date getModifyTime() {
        return (Date) attrMap.get("modifyTime");
    }

    public void setModifyTime(Date modifyTime) {
        attrMap.put("modifyTime", modifyTime);
    }
}
