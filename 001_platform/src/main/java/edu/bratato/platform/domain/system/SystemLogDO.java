/*
 * JPA entity for one row of the system log table. It records who acted (account, display name,
 * IP), what was done (log type, operation, action, target class, form, URL, implementation type),
 * how long it took and when. Callers fill it either through the no-argument constructor and
 * setters or through the all-fields constructor. No persistence logic lives here, so whichever
 * code saves it must supply the primary key. The three enum fields are stored as constant names,
 * so those enums' names are part of the stored format.
 */
package edu.bratato.platform.domain.system;

import edu.bratato.platform.domain.system.valuetype.ActionType;
import edu.bratato.platform.domain.system.valuetype.ImplementType;
import edu.bratato.platform.domain.system.valuetype.LogType;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps to the plt_sys_log table, and each column name carries the plt_ prefix.
 */
@Entity
@Table(name = "plt_sys_log")
public class SystemLogDO {

    /**
     * Primary key with no generator, so it must be assigned before persisting and must fit in 32
     * characters.
     */
    @Id
    @Column(name = "plt_oid", columnDefinition = "varchar(32)")
    private String oid;

    /**
     * Mapped by constant name rather than ordinal, and the longest LogType name fits easily in
     * varchar(100).
     */
    @ApiModelProperty(value = "日志类型，如登录日志、操作日志、装配日志、权限日志")
    @Column(name = "plt_logtype", columnDefinition = "varchar(100)")
    @Enumerated(EnumType.STRING)
    private LogType logType;

    /**
     * Unbounded text column. The all-fields constructor does not take it, so it is only set
     * through setLogContent.
     */
    @ApiModelProperty(value = "日志内容")
    @Column(name = "plt_logcontent", columnDefinition = "text")
    private String logContent;


    @ApiModelProperty(value = "登录账号")
    @Column(name = "plt_username", columnDefinition = "varchar(100)")
    private String userName;

    @ApiModelProperty(value = "登录账号显示名")
    @Column(name = "plt_userdisplayname", columnDefinition = "varchar(200)")
    private String userDisplayName;

    /**
     * At most 45 characters, enough for any textual IPv6 address. A dotted IPv4 address takes up to 15.
     */
    @ApiModelProperty(value = "登录IP")
    @Column(name = "plt_ip", columnDefinition = "varchar(45)")
    private String ip;

    @ApiModelProperty(value = "操作名")
    @Column(name = "plt_operationname", columnDefinition = "varchar(100)")
    private String operationName;

    /**
     * Stored by ActionType name. Its own description says the url column is meaningful only when
     * this is URL.
     */
    @ApiModelProperty(value = "动作")
    @Column(name = "plt_action", columnDefinition = "varchar(100)")
    @Enumerated(EnumType.STRING)
    private ActionType action;

    @ApiModelProperty(value = "目标类")
    @Column(name = "plt_targetclass", columnDefinition = "varchar(100)")
    private String targetClass;

    @ApiModelProperty(value = "表单名称")
    @Column(name = "plt_formname", columnDefinition = "varchar(100)")
    private String formName;

    /**
     * Kept as unbounded text, so a long URL is never truncated by the column.
     */
    @ApiModelProperty(value = "URL地址，action为URL时有效")
    @Column(name = "plt_url", columnDefinition = "text")
    private String url;

    @ApiModelProperty(value = "实现方式，如插件调用、后端脚本、前端脚本、存储过程、插件别名")
    @Column(name = "plt_implementtype", columnDefinition = "varchar(100)")
    @Enumerated(EnumType.STRING)
    private ImplementType implementType;

    /**
     * Boxed so that an unknown duration stays null rather than 0. Its documented unit is seconds.
     */
    @ApiModelProperty(value = "耗时，单位为秒")
    @Column(name = "plt_costtime", columnDefinition = "bigint")
    private Long costTime;


    @ApiModelProperty(value = "创建人")
    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    private String creator;

    /**
     * Initialised at construction so a setter-built entity already carries its creation moment.
     * The column default now() only applies to inserts that leave the column out.
     */
    @ApiModelProperty(value = "创建时间")
    @Column(name = "plt_createtime", columnDefinition = "timestamp not null default now()")
    private Date createTime = new Date();

    @ApiModelProperty(value = "描述")
    @Column(name = "plt_description", columnDefinition = "text")
    private String description;

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * No-argument constructor that JPA needs in order to instantiate rows read from the table.
     */
    public SystemLogDO() {
    }

    /**
     * Assigns every field except logContent. The createTime argument replaces the field's default,
     * so passing null leaves createTime null.
     */
    public SystemLogDO(
            String oid,
            LogType logType,
            String userName,
            String userDisplayName,
            String ip,
            String operationName,
            ActionType action,
            String targetClass,
            String formName,
            String url,
            ImplementType implementType,
            Long costTime,
            String creator,
            Date createTime,
            String description) {
        this.oid = oid;
        this.logType = logType;
        this.userName = userName;
        this.userDisplayName = userDisplayName;
        this.ip = ip;
        this.operationName = operationName;
        this.action = action;
        this.targetClass = targetClass;
        this.formName = formName;
        this.url = url;
        this.implementType = implementType;
        this.costTime = costTime;
        this.createTime = createTime;
        this.creator = creator;
        this.description = description;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ImplementType getImplementType() {
        return implementType;
    }

    public void setImplementType(ImplementType implementType) {
        this.implementType = implementType;
    }

    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
