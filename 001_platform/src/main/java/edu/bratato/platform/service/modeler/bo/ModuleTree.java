/*
 * Pairs one module's class metadata with its list of query operations. @JsonUnwrapped writes the
 * module's own properties at the same JSON level as the children list instead of nesting them.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.modeler.MetaClassDO;

import java.util.List;

public class ModuleTree {
	@JsonUnwrapped
	MetaClassDO module;
	List<QueryOprBO> children;

	public MetaClassDO getModule() {
		return module;
	}

	public void setModule(MetaClassDO module) {
		this.module = module;
	}

	public List<QueryOprBO> getChildren() {
		return children;
	}

	public void setChildren(List<QueryOprBO> children) {
		this.children = children;
	}
}
