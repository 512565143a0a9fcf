/*
 * Request options for querying a tree built from a self-relation: SQL conditions for the roots,
 * for all nodes and for the leaves, plus a fuzzy search, a depth limit, a direction and paging.
 */
package edu.bratato.platform.service.omf.bo;

import io.swagger.annotations.ApiModelProperty;

public class SelfRelTreeReq implements Cloneable{
	/**
	 * Condition fields default to empty strings rather than null; each is documented as SQL text
	 * that begins with and.
	 */
	@ApiModelProperty(value="以 and 开头的 sql 查询语句，指定树的根节点")
	String rootCondition = "";
	@ApiModelProperty(value="以 and 开头的 sql 查询语句，过滤树的全部节点")
	String childrenCondition = "";
	@ApiModelProperty(value="以 and 开头的 sql 查询语句，指定要搜索的 叶子节点 的条件，过滤树的叶子节点且只保留通往符合此条件的叶子节点的路径")
	String leafCondition = "";
	@ApiModelProperty(value="模糊搜索，根据传入的属性名和关键字，对经过root/children/leaf查询条件过滤后的树进行模糊搜索")
	FuzzySearch fuzzySearch;

	@ApiModelProperty(value="返回结果的最大层数，默认返回所有层",example="3")
	Integer recursiveLevel = Integer.MAX_VALUE - 2;

	@ApiModelProperty(value="查询方向，从左向右展开递归查询，或从右向左展开递归查询，默认从左向右")
	RecursiveDirection queryDirection = RecursiveDirection.LEFT_TO_RIGHT;

	@ApiModelProperty(value="返回数据的开始下标", example="0")
	Integer startIndex;

	@ApiModelProperty(value="返回数据的条数", example="10")
	Integer pageSize;

	/**
	 * super.clone() copies fields shallowly, so the copy shares the same FuzzySearch object, and
	 * changing its keyword affects both requests.
	 */
	@Override
	public SelfRelTreeReq clone() {
		try {
			return (SelfRelTreeReq) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets which side of the relation the recursion expands from; LEFT_TO_RIGHT is the default.
	 */
	public enum RecursiveDirection {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT
	}

	public RecursiveDirection getQueryDirection() {
		return queryDirection;
	}

	public void setQueryDirection(RecursiveDirection queryDirection) {
		this.queryDirection = queryDirection;
	}

	public String getRootCondition() {
		return rootCondition;
	}

	public void setRootCondition(String rootCondition) {
		this.rootCondition = rootCondition;
	}

	public String getLeafCondition() {
		return leafCondition;
	}

	public void setLeafCondition(String leafCondition) {
		this.leafCondition = leafCondition;
	}

	public Integer getRecursiveLevel() { return recursiveLevel; }

	public void setRecursiveLevel(Integer recursiveLevel) { this.recursiveLevel = recursiveLevel; }

	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public String getChildrenCondition() {
		return childrenCondition;
	}

	public void setChildrenCondition(String childrenCondition) {
		this.childrenCondition = childrenCondition;
	}

	public FuzzySearch getFuzzySearch() {
		return fuzzySearch;
	}

	public void setFuzzySearch(FuzzySearch fuzzySearch) {
		this.fuzzySearch = fuzzySearch;
	}
}
