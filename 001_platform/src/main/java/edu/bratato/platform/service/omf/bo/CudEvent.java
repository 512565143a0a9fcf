/*
 * Carries one batch write on a single class: action picks the operation, objs holds attribute maps
 * for create, update and createOrUpdate, oids lists the targets of delete, and dupCheckAttrs may
 * name attributes for duplicate checking.
 */
package edu.bratato.platform.service.omf.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(description = "批量CUD事件")
public class CudEvent {
	/**
	 * Bound by enum constant name, so only the four constants or null can be held here.
	 */
	@ApiModelProperty(value="操作类型：create、update、delete、createOrUpdate")
	ActionType action;
	@ApiModelProperty(value="类英文名")
	String className;
	@ApiModelProperty(value="create/update/createOrUpdate 的对象列表")
	List<Map<String, Object>> objs;
	/**
	 * Kept apart from objs; since neither is initialized, either may be null.
	 */
	@ApiModelProperty(value="delete 的对象oid列表")
	List<String> oids;
	@ApiModelProperty(value="判重属性名，可不传递")
	List<String> dupCheckAttrs;

	// 常量名即请求中 action 的取值
	public enum ActionType {
		create,
		update,
		delete,
		createOrUpdate
	}

	public ActionType getAction() {
		return action;
	}

	public void setAction(ActionType action) {
		this.action = action;
	}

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

	public List<String> getOids() {
		return oids;
	}

	public void setOids(List<String> oids) {
		this.oids = oids;
	}

	public List<String> getDupCheckAttrs() {
		return dupCheckAttrs;
	}

	public void setDupCheckAttrs(List<String> dupCheckAttrs) {
		this.dupCheckAttrs = dupCheckAttrs;
	}
}
