/*
 * Wraps one quick-query operation configuration with its child configurations, forming the level
 * below ModuleTree. @JsonUnwrapped places the parent configuration's properties beside the
 * children list in JSON.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;

import java.util.List;

public class QueryOprBO {
	@JsonUnwrapped
	QueryOprConfig queryOprConfig;
	List<QueryOprConfig> children;

	public QueryOprConfig getQueryOprConfig() {
		return queryOprConfig;
	}

	public void setQueryOprConfig(QueryOprConfig queryOprConfig) {
		this.queryOprConfig = queryOprConfig;
	}

	public List<QueryOprConfig> getChildren() {
		return children;
	}

	public void setChildren(List<QueryOprConfig> children) {
		this.children = children;
	}
}
