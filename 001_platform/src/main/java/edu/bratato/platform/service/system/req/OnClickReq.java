/*
 * Carries the details of one click-triggered operation as a plain mutable bean: how long it took,
 * the operation and target class, the action and how it was implemented, the form, a URL and the
 * logged content. The Swagger annotations only document the fields. Nothing here validates or
 * fills them, so every field stays null until its setter is called.
 */
package edu.bratato.platform.service.system.req;

import edu.bratato.platform.domain.system.valuetype.ActionType;
import edu.bratato.platform.domain.system.valuetype.ImplementType;

import io.swagger.annotations.ApiModelProperty;

public class OnClickReq {
    @ApiModelProperty(value = "耗时，以毫秒为单位", example = "231")
    Long costTime;
    @ApiModelProperty(value = "操作名", example = "omfTest")
    String oprName;
    @ApiModelProperty(value = "目标类", example = "AllTest")
    String className;
    @ApiModelProperty(value = "动作", example = "IMPLEMENT")
    ActionType action;
    @ApiModelProperty(value = "实现方式", example = "SERVER_SCRIPT")
    ImplementType implement;
    @ApiModelProperty(value = "表单名称", example = "script")
    String formName;
    /**
     * Nothing in this class ties url to action: a caller can set either one without the other, and
     * the getter returns whatever was stored.
     */
    @ApiModelProperty(value = "url地址，action为URL时生效", example = "www.baidu.com")
    String url;
    @ApiModelProperty(value = "日志内容，如被执行脚本内容", example = "this.logger.info(this.className);")
    String logContent;
    @ApiModelProperty(value = "描述", example = "omfTest脚本")
    String description;

    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    public String getOprName() {
        return oprName;
    }

    public void setOprName(String oprName) {
        this.oprName = oprName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public ImplementType getImplement() {
        return implement;
    }

    public void setImplement(ImplementType implement) {
        this.implement = implement;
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

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
