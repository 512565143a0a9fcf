/*
 * Carries the settings a copied view should receive: its bound class name, view name, device type,
 * display name, note and form type, each with a plain getter and setter. The Swagger annotations
 * only document the fields for the API description. Nothing here validates or defaults them, so
 * any field the caller leaves unset stays null.
 */
package edu.bratato.platform.controller.modeler.req;

import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class CopyViewReq {

    @ApiModelProperty("新视图所绑定的类名")
    String newClassName;
    @ApiModelProperty("新视图的名称")
    String newViewName;
    @ApiModelProperty("新视图的设备类型")
    DeviceType newDeviceType;
    @ApiModelProperty("新视图的显示名")
    String newDisplayName;
    @ApiModelProperty("新视图的备注")
    String newNote;
    @ApiModelProperty("新视图的表单类型")
    AppFormType newFormType;

    public String getNewClassName() {
        return newClassName;
    }

    /**
     * The parameter is named after the view's class, but it is stored in newClassName, the same
     * field that getNewClassName returns.
     */
    public void setNewClassName(String newViewClassName) {
        this.newClassName = newViewClassName;
    }

    public String getNewViewName() {
        return newViewName;
    }

    public void setNewViewName(String newViewName) {
        this.newViewName = newViewName;
    }

    public DeviceType getNewDeviceType() {
        return newDeviceType;
    }

    public void setNewDeviceType(DeviceType newDeviceType) {
        this.newDeviceType = newDeviceType;
    }

    public String getNewDisplayName() {
        return newDisplayName;
    }

    public void setNewDisplayName(String newDisplayName) {
        this.newDisplayName = newDisplayName;
    }

    public String getNewNote() {
        return newNote;
    }

    public void setNewNote(String newNote) {
        this.newNote = newNote;
    }

    public AppFormType getNewFormType() {
        return newFormType;
    }

    public void setNewFormType(AppFormType newFormType) {
        this.newFormType = newFormType;
    }
}
