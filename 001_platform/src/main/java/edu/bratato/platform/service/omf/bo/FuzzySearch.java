/*
 * Carries a keyword and the attribute names to match it against; attributes of related classes are
 * told apart by a relation_, left_ or right_ prefix.
 */
package edu.bratato.platform.service.omf.bo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class FuzzySearch {
	@ApiModelProperty(value="模糊搜索的属性名，关联类以relation_/left_/right_区分不同类的属性")
	List<String> attributes;
	@ApiModelProperty(value="模糊搜索的关键字")
	String keyword;

	public List<String> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<String> attributes) {
		this.attributes = attributes;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
