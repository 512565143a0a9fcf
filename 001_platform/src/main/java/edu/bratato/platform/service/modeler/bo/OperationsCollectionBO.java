/*
 * Bundles three independent lists of operations: operation class metadata, operations combined
 * with their binding information, and quick-query configurations. Each list is set and read
 * through plain accessors, and nothing checks the lists against each other.
 */
package edu.bratato.platform.service.modeler.bo;

import edu.bratato.platform.domain.modeler.MetaClassDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "操作集合, 包括普通操作和快速查询操作")
public class OperationsCollectionBO {
	@ApiModelProperty(value = "系统操作模型的列表", example = "")
	List<MetaClassDO> metaOperationDOs;

	@ApiModelProperty(value = "(系统操作+绑定信息)模型的列表", example = "")
	List<MetaOperationBO> metaOperationBOs;

	/**
	 * Raw List with no element type, so entries come back as Object and callers must cast them.
	 */
	@ApiModelProperty(value = "快速查询操作列表", example = "")
	List queryOprConfigs;

	public List<MetaOperationBO> getMetaOperationBOs() {
		return metaOperationBOs;
	}

	public void setMetaOperationBOs(List<MetaOperationBO> metaOperationBOs) {
		this.metaOperationBOs = metaOperationBOs;
	}

	public List getQueryOprConfigs() {
		return queryOprConfigs;
	}

	public void setQueryOprConfigs(List queryOprConfigs) {
		this.queryOprConfigs = queryOprConfigs;
	}

	public List<MetaClassDO> getMetaOperationDOs() {
		return metaOperationDOs;
	}

	public void setMetaOperationDOs(List<MetaClassDO> metaOperationDOs) {
		this.metaOperationDOs = metaOperationDOs;
	}
}
