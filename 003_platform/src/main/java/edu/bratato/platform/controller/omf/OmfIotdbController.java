/*
 * Gives REST access to IoTDB data sources through IotdbAccessService, narrowing down the URL: data
 * sources, then a source's device paths, then a device's time-series paths, then a preview or a
 * conditional query of series. Every endpoint forwards its path variables unchanged and wraps the
 * service result in a ResponseMsg. The controller keeps no state besides the injected service.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.omf.IotdbAccessService;
import edu.bratato.platform.service.omf.req.QueryIotdbReq;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="IoTDB")
@RestController
@RequestMapping("dwf/v1/omf/")
public class OmfIotdbController {

    @Autowired
    IotdbAccessService iotdbAccessService;

    /**
     * The other endpoints take a data source name in the path, and this one lists the sources as
     * MetaDataSourceDO records.
     */
    @ApiOperation(value="获取所有IoTDB数据源")
    @GetMapping(path="iotdbs")
    public ResponseMsg<List<MetaDataSourceDO>> getAllIotdbs(){
        
        return new ResponseMsg(iotdbAccessService.getAllIotdbs());
    }

    @ApiOperation(value="获取IoTDB所有设备路径")
    @GetMapping(path="iotdbs/{dataSourceName}/devices")
    public ResponseMsg<List<String>> getAllDevices(
        @ApiParam(value="IoTDB数据源名称",required = true)@PathVariable String dataSourceName
    ){
        return new ResponseMsg(iotdbAccessService.getAllDevices(dataSourceName));
    }

    /**
     * deviceName is a single path variable, so Spring's default matching will not let it span a
     * slash. Device paths must fit in one URL segment.
     */
    @ApiOperation(value="获取IoTDB指定设备下所有时间序列路径")
    @GetMapping(path="iotdbs/{dataSourceName}/devices/{deviceName}/timeseries")
    public ResponseMsg<List<String>> getTimeSeriesByDevice(
        @ApiParam(value="IoTDB数据源名称",required = true)@PathVariable String dataSourceName,
        @ApiParam(value="设备路径",required = true)@PathVariable String deviceName
    ){
        return new ResponseMsg(iotdbAccessService.getTimeSeriesByDevice(dataSourceName, deviceName));
    }

    /**
     * The number of preview rows is decided by the service. This method only passes the three
     * names through.
     */
    @ApiOperation(value="预览IoTDB指定设备指定时间序列的前5行数据")
    @GetMapping(path="iotdbs/{dataSourceName}/devices/{deviceName}/timeseries/{timeSeriesName}")
    public ResponseMsg<List<List<Object>>> previewTimeSeries(
        @ApiParam(value="IoTDB数据源名称",required = true)@PathVariable String dataSourceName,
        @ApiParam(value="设备路径",required = true)@PathVariable String deviceName,
        @ApiParam(value="时间序列名称",required = true)@PathVariable String timeSeriesName
    ){
        return new ResponseMsg(iotdbAccessService.previewTimeSeries(dataSourceName, deviceName, timeSeriesName));
    }

    @ApiOperation(value="根据条件获取IoTDB指定设备下的时间序列路径")
    @PostMapping(path="iotdbs/{dataSourceName}/devices/{deviceName}/multi-timeseries")
    public ResponseMsg<?> getTimeSeriesByCondition(
        @ApiParam(value="IoTDB数据源名称",required = true)@PathVariable String dataSourceName,
        @ApiParam(value="设备路径",required = true)@PathVariable String deviceName,
        @ApiParam("时间序列查询条件")@RequestBody(required = false) QueryIotdbReq queryIotdbReq
    ){
        // The body is optional. With no body, both the series list and the series info reach the
        // service as null. With a body, each is read from it and may still be null on its own.
        return new ResponseMsg(iotdbAccessService.getTimeSeriesByCondition(dataSourceName, deviceName,
            queryIotdbReq == null ? null : queryIotdbReq.getTimeSeriesList(),
            queryIotdbReq == null ? null : queryIotdbReq.getSeriesInfo()));
    }
    
}
