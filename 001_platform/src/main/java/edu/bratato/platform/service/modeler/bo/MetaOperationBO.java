/*
 * Describes an operation bound to a class or module. It extends MetaClassBO so that className
 * carries the operation name, and adds view name, bound class, binding ID, icon, note and a few
 * legacy strings. The inherited attribute list is hidden from callers and JSON. relName,
 * parameter, extend and isInherited are marked @JsonIgnore, so Jackson neither writes nor reads
 * them.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 功能模型元数据
 **/
@ApiModel(description = "操作模型信息")
public class MetaOperationBO extends MetaClassBO implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiModelProperty(value = "操作所在的包路径, 在DWF3.0中作废无需填写")
    private String path = "";
    /**
     * Always returns null and is excluded from JSON. The inherited getAttribute and
     * getAttributeByName still read the stored field directly, so a list set through
     * setAttributes(List) remains searchable.
     */
    @Override
    @JsonIgnore
    public List<MetaAttributeBO> getAttributes() {
        return null;
    }

    /**
     * Overridden only to attach the operation-specific API description; the value comes unchanged
     * from MetaClassBO.
     */
    @Override
    @ApiModelProperty(value = "操作的ID, 在绑定操作时不需要填写, 以操作的英文名为准")
    public String getId() {
        return super.getId();
    }

    /**
     * This no-argument overload does not replace the inherited setAttributes(List), which still
     * stores the list. This method changes nothing and returns null.
     */
    public List<MetaAttributeBO> setAttributes() {
        return null;
    }

    /**
     * Per its description, "*" binds the operation to every view of the class, and module-class
     * bindings always use "*".
     */
    @ApiModelProperty(value = "操作所在的视图名. 对于绑定在模块类上的操作, 此字段一律填写 * ; 对于实体类, 此字段也可以填写 * , 其意义是在此实体类的所有视图上都显示此操作", example = "Multi")
    private String viewName;
    @ApiModelProperty(value = "操作所绑定的类名", example = "SourceFile")
    private String bindClassName;
    @JsonIgnore
    @ApiModelProperty(value = "绑定的关联名, 一般为空即可")
    private String relName = "";
    @ApiModelProperty(value = "备注", example = "此操作是在关联编辑页上删除关联")
    private String note;
    @JsonIgnore
    private boolean isInherited = false;

    @ApiModelProperty(value = "操作绑定信息的ID, 绑定操作时可以不用填")
    private String bindID;
    @ApiModelProperty(value = "icon图片的名称", example = "apple.jpg")
    private String icon;

    @JsonIgnore
    @ApiModelProperty(value = "参数, 后续版本将废弃, 取值一般为空")
    private String parameter = "";
    @JsonIgnore
    @ApiModelProperty(value = "扩展, 后续版本将废弃, 取值一般为空")
    private String extend = "";


    //get/set
    public String getIcon() { return icon; }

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

    public String getBindID() { return bindID; }

    public void setBindID(String bindID) {
        this.bindID = bindID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getRelName() {
        return relName;
    }

    public void setRelName(String relName) {
        this.relName = relName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Static accessor for the serialization version constant of this class.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public void setBindClassName(String bindClassName) {
        this.bindClassName = bindClassName;
    }

    public String getBindClassName() {
        return bindClassName;
    }

    public void setInherited(boolean inherited) {
        isInherited = inherited;
    }

    public boolean isInherited() {
        return isInherited;
    }
}
