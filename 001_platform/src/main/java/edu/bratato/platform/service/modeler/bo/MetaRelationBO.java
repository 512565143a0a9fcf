/*
 * Carries the metadata of a relation class linking two classes, adding to what MetaClassBO holds
 * the name of each end class and the role each end plays, such as Vault and VaultLocation. The
 * four strings pass through plain getters and setters with no checks.
 */
package edu.bratato.platform.service.modeler.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(description="包含属性列表的关联类元信息")
public class MetaRelationBO extends MetaClassBO implements Serializable{
    @ApiModelProperty(value = "左类名", example = "Vault")
	private String leftClass;
    @ApiModelProperty(value = "右类名", example = "VaultLocation")
	private String rightClass;
    @ApiModelProperty(value = "左类角色", example = "仓库")
	private String leftRole;
    @ApiModelProperty(value = "右类角色", example = "仓库位置")
	private String rightRole;

	/**
	 * Fixed serial version that Java serialization uses to match stored or transmitted instances
	 * to this class.
	 */
	private static final long serialVersionUID = 1L;

	public void setRightClass(String rightClass){
		this.rightClass = rightClass;
	}

	public String getRightClass(){
		return this.rightClass;
	}

	public void setLeftRole(String leftRole){
		this.leftRole = leftRole;
	}

	public String getLeftRole(){
		return this.leftRole;
	}

	public void setRightRole(String rightRole){
		this.rightRole = rightRole;
	}

	public String getRightRole(){
		return this.rightRole;
	}

	public void setLeftClass(String leftClass){
		this.leftClass = leftClass;
	}

	public String getLeftClass(){
		return this.leftClass;
	}

}
