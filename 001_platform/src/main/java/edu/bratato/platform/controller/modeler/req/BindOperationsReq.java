/*
 * Plain mutable request bean that carries the lists of class, operation and view names together
 * with one icon string. The class only holds these values and applies no logic to them.
 */
package edu.bratato.platform.controller.modeler.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Request body for binding several operations to several classes and views at once. Every
 * class x operation x view combination is bound.
 */
@ApiModel
public class BindOperationsReq {

    /**
     * Fields are package-private and have no initial value, so any list that is not supplied stays
     * null.
     */
    @ApiModelProperty("要绑定操作的类名列表(实体类/模块类)")
    List<String> classNames;
    @ApiModelProperty("操作英文名列表")
    List<String> operationNames;
    @ApiModelProperty("视图名列表, 如Multi")
    List<String> viewNames;
    /**
     * A single icon that applies to the whole request.
     */
    @ApiModelProperty("绑定的图标")
    String icon;

    public List<String> getClassNames() {
        return classNames;
    }

    public void setClassNames(List<String> classNames) {
        this.classNames = classNames;
    }

    public List<String> getOperationNames() {
        return operationNames;
    }

    public void setOperationNames(List<String> operationNames) {
        this.operationNames = operationNames;
    }

    public List<String> getViewNames() {
        return viewNames;
    }

    public void setViewNames(List<String> viewNames) {
        this.viewNames = viewNames;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
