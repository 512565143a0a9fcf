/*
 * Describes how an attribute on an entity or relation class refers to objects of another class,
 * and which attribute of that class supplies the value that is filled back, for example consumer
 * pointing at Customer through name.
 */
package edu.bratato.platform.service.modeler.bo;

import io.swagger.annotations.ApiModelProperty;

public class RefInfo {
	@ApiModelProperty(value = "实体类（或关联类）上关联了对象的属性，如 consumer（订单创建人） ")
	String sourceAttr;

	@ApiModelProperty(value = "被关联的类的类名，如 Customer（客户信息类） ")
	String targetClass;

	@ApiModelProperty(value = "被关联的类上的关联字段（即 回填字段），如 name ")
	String targetAttr;

	//用于支持根据多选回填查询显示取值
	@ApiModelProperty(value = "sourceAttr的参数分隔符，用于支持根据多选回填查询显示取值")
	String sourceAttrSplit;

	/**
	 * Starts as an empty string rather than null, so a caller that never sets it gets no extra
	 * condition; a non-empty value is described as an SQL fragment that begins with and.
	 */
	@ApiModelProperty(value = "以 and 开头的 sql 查询语句，此字段可不传递或设为空串")
	String targetCondition = "";

	public String getSourceAttr() {
		return sourceAttr;
	}

	public void setSourceAttr(String sourceAttr) {
		this.sourceAttr = sourceAttr;
	}

	public String getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}

	public String getTargetAttr() {
		return targetAttr;
	}

	public void setTargetAttr(String targetAttr) {
		this.targetAttr = targetAttr;
	}

	public String getSourceAttrSplit() {
		return sourceAttrSplit;
	}

	public void setSourceAttrSplit(String sourceAttrSplit) {
		this.sourceAttrSplit = sourceAttrSplit;
	}

	public String getTargetCondition() {
		return targetCondition;
	}

	public void setTargetCondition(String targetCondition) {
		this.targetCondition = targetCondition;
	}
}
