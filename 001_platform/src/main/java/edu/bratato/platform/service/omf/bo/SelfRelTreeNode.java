/*
 * One node of a tree of related records, holding the node's record data, its child nodes and a
 * child count.
 */
package edu.bratato.platform.service.omf.bo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.List;
import java.util.Map;

public class SelfRelTreeNode {
	Map<String, Object> relRight;

	List<SelfRelTreeNode> children;

	Integer childrenCount;

	@JsonAnyGetter
	public Map<String, Object> getRelRight() {
		return relRight;
	}

	public void setRelRight(Map<String, Object> relRight) {
		this.relRight = relRight;
	}

	public List<SelfRelTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<SelfRelTreeNode> children) {
		this.children = children;
	}

	public Integer getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(Integer childrenCount) {
		this.childrenCount = childrenCount;
	}
}
