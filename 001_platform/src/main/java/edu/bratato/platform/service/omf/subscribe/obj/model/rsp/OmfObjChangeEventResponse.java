/*
 * Carries one object-change event to a subscriber: the event type, the entity class and operation
 * it concerns, and one payload whose field depends on the type (the new object map for creates and
 * updates, the deleted object's oid, or an operation's returned result).
 */
package edu.bratato.platform.service.omf.subscribe.obj.model.rsp;

import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel("OMF对象变更事件response")
public class OmfObjChangeEventResponse {
	
	@ApiModelProperty("事件类型")
	OmfEventType omfEventType;
	
	@ApiModelProperty("事件实体类名")
	String className;
	
	@ApiModelProperty("事件操作名")
	String operationName;
	
	/**
	 * Only the payload field that matches omfEventType is meant to be filled; the others stay
	 * null, and nothing in this class checks that they match.
	 */
	@ApiModelProperty("对于OBJ_CREATE and OBJ_UPDATE类型的事件，代表新对象")
	Map<String,Object> obj;
	
	@ApiModelProperty("对于OBJ_DELETE类型的事件，代表被删除对象的oid")
	String oid;
	
	@ApiModelProperty("对于OPERATION_EVENT类型的事件，代表脚本执行后返回的结果")
	Object operationResult;

	public OmfEventType getOmfEventType() {
		return omfEventType;
	}

	public void setOmfEventType(OmfEventType omfEventType) {
		this.omfEventType = omfEventType;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public Map<String, Object> getObj() {
		return obj;
	}

	public void setObj(Map<String, Object> obj) {
		this.obj = obj;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public Object getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(Object operationResult) {
		this.operationResult = operationResult;
	}
	
	
}
