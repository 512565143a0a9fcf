/*
 * Carries a cascading create request: a class name and a list of object maps whose entries, per
 * the field description, may embed _nextCreate sub-events and _tobe: placeholder values.
 */
package edu.bratato.platform.service.omf.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(description = "级联创建事件")
public class NextCreateEvent {
	@ApiModelProperty(value="类英文名")
	String className;
	@ApiModelProperty(value="对象列表，对象中可带 _nextCreate 子事件和 _tobe: 占位值")
	List<Map<String, Object>> objs;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<Map<String, Object>> getObjs() {
		return objs;
	}

	public void setObjs(List<Map<String, Object>> objs) {
		this.objs = objs;
	}
}
