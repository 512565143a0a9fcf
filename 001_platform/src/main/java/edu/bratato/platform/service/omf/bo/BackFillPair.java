/*
 * Holds two strings for an API model: the value written back into a field and the text shown for
 * it, as the property notes say.
 */
package edu.bratato.platform.service.omf.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class BackFillPair {
	@ApiModelProperty(value="回填的内容")
	String backFillValue;
	@ApiModelProperty(value="显示内容")
	String displayValue;

	/**
	 * Both values are stored as given, with no checks, so either may be null.
	 */
	public BackFillPair(String backFillValue, String displayValue) {
		this.backFillValue = backFillValue;
		this.displayValue = displayValue;
	}

	public String getBackFillValue() {
		return backFillValue;
	}
	public void setBackFillValue(String backFillValue) {
		this.backFillValue = backFillValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
