/*
 * Request body for object queries that combines paging, an optional SQL filter fragment, a
 * sampling mode, reference settings and time-series conditions. Each field is a boxed or reference
 * type with a plain getter and setter. Any field a client leaves out therefore stays null rather
 * than becoming zero or empty.
 */
package edu.bratato.platform.service.omf.req;

import edu.bratato.platform.service.modeler.bo.RefInfo;
import edu.bratato.platform.service.modeler.bo.SeriesInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "查询条件")
public class QueryObjReq {
    /**
     * Boxed Integer, so an absent value is null and can be told apart from an explicit 0.
     */
    @ApiModelProperty(
            value = "返回数据的开始下标，此字段可不传递",
            example = "0"
    )
    Integer startIndex;

    @ApiModelProperty(
            value = "返回数据的条数，此字段可不传递",
            example = "10"
    )
    Integer pageSize;

    @ApiModelProperty(
            value = "以 and 开头的 sql 查询语句，此字段可不传递或设为空串",
            example = "and plt_owner=\'user1\'"
    )
    String condition;

    /**
     * Held as a free string; the two accepted values are listed only in the schema text.
     */
    @ApiModelProperty(
            value = "采样方式，\"sequential\"或\"isometric\"，此字段可不传递或设为空串",
            example = "sequential"
    )
    String sampleMethod;

    @ApiModelProperty(
            value = "如果某字段关联了其他对象需要转义，可以配置此字段。此字段可不传递"
    )
    List<RefInfo> refs;

    /**
     * One SeriesInfo per time-series condition; null when there are none.
     */
    @ApiModelProperty(
            value = "IoTDB字段的查询条件，如果没有可以不传递"
    )
    List<SeriesInfo> seriesInfos;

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

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSampleMethod() {
        return sampleMethod;
    }

    public void setSampleMethod(String sampleMethod) {
        this.sampleMethod = sampleMethod;
    }

    public List<RefInfo> getRefs() {
        return refs;
    }

    public void setRefs(List<RefInfo> refs) {
        this.refs = refs;
    }

    public List<SeriesInfo> getSeriesInfos() {
        return seriesInfos;
    }

    public void setSeriesInfos(List<SeriesInfo> seriesInfos) {
        this.seriesInfos = seriesInfos;
    }
}
