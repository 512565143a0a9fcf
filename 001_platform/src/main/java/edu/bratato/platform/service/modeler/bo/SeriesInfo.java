/*
 * A plain request bean with no logic of its own. Every field is a nullable string, number, list or
 * boolean, and type decides which of the others are read. One object can therefore describe a
 * point, latest, range or sample query on a single time-series attribute.
 */
package edu.bratato.platform.service.modeler.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 时间序列(IoTDB)查询参数. Which fields are required depends on type; IotdbAccessService checks
 * them. Times are written into the IoTDB SQL as given.
 */
@ApiModel(description = "时间序列查询参数")
public class SeriesInfo {
    @ApiModelProperty(value = "时间序列类型属性的英文名", example = "temperature")
    private String attrName;

    @ApiModelProperty(value = "查询类型: point(历史时点), latest(最新点), range(时间范围), sample(重采样)", example = "range")
    private String type;

    @ApiModelProperty(value = "point查询的历史时点", example = "2020-01-01T00:00:00")
    private String timestamp;

    /**
     * Boxed, so an absent count stays null rather than becoming 0.
     */
    @ApiModelProperty(value = "latest查询的取值点数", example = "10")
    private Integer count;

    /**
     * Held as a string so that all three accepted forms fit in one field. For example, "2020-01-01
     * 00:00:00", "2020-01-01T00:00:00" and a millisecond count are all valid.
     */
    @ApiModelProperty(value = "时间范围下限 (yyyy-MM-dd HH:mm:ss, yyyy-MM-ddTHH:mm:ss 或毫秒数)", example = "2020-01-01T00:00:00")
    private String rangeMin;

    @ApiModelProperty(value = "时间范围上限 (yyyy-MM-dd HH:mm:ss, yyyy-MM-ddTHH:mm:ss 或毫秒数)", example = "2020-01-02T00:00:00")
    private String rangeMax;

    @ApiModelProperty(value = "sample查询的采样方式: min/max/mean/count/sum", example = "mean")
    private String sampleMethod;

    /**
     * Combined with intervalUnit, this gives the resampling step. For example, 1 and "h" mean
     * one-hour buckets, and 30 and "m" mean thirty-minute buckets.
     */
    @ApiModelProperty(value = "sample查询的采样时间间隔大小", example = "1")
    private Integer intervalValue;

    @ApiModelProperty(value = "sample查询的采样时间间隔单位: ms/s/m/h/d/w", example = "h")
    private String intervalUnit;

    /**
     * Only sample queries use this field. Null means the epoch default given in the annotation, so
     * buckets line up to that instant unless the caller supplies another.
     */
    @ApiModelProperty(value = "sample查询的起始对齐时间, 不传时为1970-01-01T00:00:00.000+00:00")
    private String origin;

    /**
     * A raw fragment of query text rather than a structured filter. It has to start with and, as
     * the annotation says.
     */
    @ApiModelProperty(value = "以 and 开头的查询条件, 此字段可不传递")
    private String condition;

    /**
     * A list, so several aggregates such as min and max can be requested in one call. Per the
     * annotation, only latest and range queries attach them.
     */
    @ApiModelProperty(value = "latest和range查询附带的聚集项: min/max/mean/count/sum")
    private List<String> aggregation;

    @ApiModelProperty(value = "为true时只返回聚集结果, 不返回序列数据", example = "false")
    private Boolean aggregationOnly;

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(String rangeMin) {
        this.rangeMin = rangeMin;
    }

    public String getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(String rangeMax) {
        this.rangeMax = rangeMax;
    }

    public String getSampleMethod() {
        return sampleMethod;
    }

    public void setSampleMethod(String sampleMethod) {
        this.sampleMethod = sampleMethod;
    }

    public Integer getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(Integer intervalValue) {
        this.intervalValue = intervalValue;
    }

    public String getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getAggregation() {
        return aggregation;
    }

    public void setAggregation(List<String> aggregation) {
        this.aggregation = aggregation;
    }

    public Boolean getAggregationOnly() {
        return aggregationOnly;
    }

    public void setAggregationOnly(Boolean aggregationOnly) {
        this.aggregationOnly = aggregationOnly;
    }
}
