/*
 * Exposes read-only GET endpoints under dwf/v1/meta for data-source metadata, delegating to
 * MetaModelService: listing all sources, fetching one by oid, and probing one source's connection
 * state.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <h1>元模型-数据源相关接口</h1>
 */
@Api(tags = "数据源元信息")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaDataSourceCommonController {
    @Autowired
    MetaModelService metaModelService;

    @ApiOperation(value = "获取所有数据源")
    @GetMapping(path = {"/datasources"})
    public ResponseMsg<List<MetaDataSourceDO>> listAllDataSources() {
        // Passes false as the service's flag; the same value is used for the single-source lookup
        // below, so both endpoints request the same form of data-source record.
        return new ResponseMsg<>(metaModelService.getAllDataSources(false));
    }

    @ApiOperation(value = "获取指定数据源")
    @GetMapping(path = {"/datasources/{oid}"})
    public ResponseMsg<MetaDataSourceDO> getDataSourceByOid(
            @ApiParam(value = "数据源oid", required = true) @PathVariable String oid) {
        return new ResponseMsg<>(metaModelService.getDataSourceByOid(oid, false));
    }

    @ApiOperation(value = "获取指定数据源连接状态")
    @GetMapping(path = {"/datasources-connection/{oid}"})
    public ResponseMsg getDataSourceConnectionStateByOid(
            @ApiParam(value = "数据源oid", required = true) @PathVariable String oid) {
        // The service's result is not used, and the response carries no data. The outcome is
        // signalled only by whether this call completes normally or raises an exception that
        // propagates to the client.
        metaModelService.getDataSourceConnectionStateByOid(oid);
        return new ResponseMsg<>();
    }

}
