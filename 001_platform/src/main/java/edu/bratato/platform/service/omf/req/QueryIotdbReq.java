/*
 * Request body that pairs a list of time-series names with a single SeriesInfo, each held as a
 * plain field with a getter and setter. Both schema descriptions are empty.
 */
package edu.bratato.platform.service.omf.req;

import edu.bratato.platform.service.modeler.bo.SeriesInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "查询条件")
public class QueryIotdbReq {
    @ApiModelProperty(
            value = ""
    )
    List<String> timeSeriesList;

    @ApiModelProperty(
            value = ""
    )
    SeriesInfo seriesInfo;

    public List<String> getTimeSeriesList() {
        return timeSeriesList;
    }

    public void setTimeSeriesList(List<String> timeSeriesList) {
        this.timeSeriesList = timeSeriesList;
    }

    public SeriesInfo getSeriesInfo() {
        return seriesInfo;
    }

    public void setSeriesInfo(SeriesInfo seriesInfo) {
        this.seriesInfo = seriesInfo;
    }
}
