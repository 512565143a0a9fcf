/*
 * Provides the generic data-service API under dwf/v1/data-service for data source metadata:
 * listing, reading, creating, updating and deleting it. It also probes a data source's connection,
 * tables and columns, and looks up matching external entities. Every handler delegates to
 * MetaModelService. Reads use GET and wrap the service's return in a ResponseMsg, while writes use
 * POST. Update and delete turn a false result from the service into a ResponseMsg carrying code
 * 500 and a message saying the operation failed for an unknown reason.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.utils.EnvironmentBuilder;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据服务通用接口")
@RestController
@RequestMapping("dwf/v1/data-service")
public class DataSourceController {

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OperationService operationService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    @ApiOperation(value = "获取所有数据源")
    @GetMapping(path = "datasources")
    public ResponseMsg<List<DataSourceDO>> listAllDataSources() {
        // The false argument is fixed for every HTTP caller; the single-item lookup and creation
        // below pass the same constant.
        return new ResponseMsg<>(metaModelService.getAllSchemaNDataSources(false));
    }

    @ApiOperation(value = "获取指定数据源")
    @GetMapping(path = "datasources/{oid}")
    public ResponseMsg<DataSourceDO> getDataSourceByOid(
            @ApiParam(value = "数据源oid", required = true)
            @PathVariable String oid) {
        return new ResponseMsg<DataSourceDO>(metaModelService.getSchemaNDataSourceByOid(oid, false));
    }
    
    @ApiOperation(value = "新增数据源")
    @PostMapping(path = "datasources-create")
    public synchronized ResponseMsg<DataSourceDO> createDataSource(
            @ApiParam(value = "数据源元信息", required = true)
            @RequestBody DataSourceDO dataSourceDO) {
        return new ResponseMsg<>(metaModelService.createDataSource(dataSourceDO, false));
    }

    @ApiOperation(value = "更新数据源的基本信息")
    @PostMapping(path = "datasources-update")
    public ResponseMsg updateDataSource(
            @ApiParam(value = "数据源元信息, 其中oid指定了要更新的数据源", required = true)
            @RequestBody DataSourceDO dataSourceDO) {
        // A true result yields the no-argument ResponseMsg; false falls through to the 500 reply
        // with a message saying the update failed for an unknown reason.
        if(metaModelService.updateDataSource(dataSourceDO)) {
            return new ResponseMsg();
        }
        return new ResponseMsg(500, "未知原因，更新失败");
    }

    @ApiOperation(value = "删除某个数据源")
    @PostMapping(path = "datasources-delete/{oid}")
    public ResponseMsg deleteDataSource(
            @ApiParam(value = "数据源oid", required = true)
            @PathVariable String oid,
            @RequestParam(required = false) Boolean cascade) {
        // cascade is optional, so an absent parameter arrives as null and is treated as false.
        // POST .../datasources-delete/abc therefore behaves like
        // .../datasources-delete/abc?cascade=false.
        if(cascade == null) {
            cascade = false;
        }
        // As with update, false from the service becomes a 500 reply whose message says the
        // deletion failed for an unknown reason.
        if(metaModelService.deleteSchemaNDataSource(oid, cascade)) {
            return new ResponseMsg();
        }
        return new ResponseMsg(500, "未知原因，删除失败");
    }

    @ApiOperation(value = "获取指定数据源连接状态")
    @GetMapping(path = "datasources-connection/{oid}")
    public ResponseMsg getDataSourceConnectionStateByOid(
            @ApiParam(value = "数据源oid", required = true)
            @PathVariable String oid) {
        // Uses the one-argument getSchemaNDataSourceByOid overload, unlike getDataSourceByOid,
        // which passes false. The reply carries nothing from the state check itself, so only an
        // exception changes the outcome the caller sees.
        metaModelService.getDataSourceConnectionStateByDataSource(metaModelService.getSchemaNDataSourceByOid(oid));
        return new ResponseMsg();
    }

    @ApiOperation(value = "根据数据源IP分组获取数据源")
    @GetMapping(path = "datasources-groupby-serverip")
    public ResponseMsg listAllDataSourcesGroupByIP() {
        return new ResponseMsg(metaModelService.getDataSourcesGroupByServerIP());
    }

    @ApiOperation(value = "根据数据源oid获取探测表结构")
    @GetMapping(path = "datasources-detect-tables/{oid}")
    public ResponseMsg getDataSourceAllTablesByOid(@ApiParam(value = "数据源oid", required = true) @PathVariable String oid) {
        return new ResponseMsg(metaModelService.getDataSourceAllTablesByOid(oid));
    }

    @ApiOperation(value = "根据数据源oid获取探测列结构")
    @GetMapping(path = "datasources-detect-columns/{oid}")
    public ResponseMsg getDataSourceAllColumnsByOid(@ApiParam(value = "数据源oid", required = true) @PathVariable String oid,
                                                         @ApiParam("筛选的模式名称") @RequestParam(required = false) String schemaName,
                                                         @ApiParam("筛选的表名称") @RequestParam(required = false) String tableName) {
        return new ResponseMsg(metaModelService.getDataSourceAllColumnsByOid(oid, schemaName, tableName));
    }

    @ApiOperation(value = "根据数据源oid检查创建外部表创建状态")
    @GetMapping(path = "datasources-check/{oid}/schema/{schemaName}/table/{tableName}")
    public ResponseMsg checkDataSourceForeignTable(
            @ApiParam(value = "数据源oid", required = true)
            @PathVariable String oid,
            @ApiParam(value = "筛选的模式名称", required = true)
            @PathVariable String schemaName,
            @ApiParam(value = "筛选的表名称", required = true)
            @PathVariable String tableName) {
        // All three path segments are required. For example,
        // datasources-check/abc/schema/public/table/users maps to oid abc, schema public and table
        // users, and the service's result is returned as the payload.
        return new ResponseMsg(metaModelService.checkAndCreateForeignTable(
                oid,
                schemaName,
                tableName));
    }

    @ApiOperation(value = "获取符合条件的外部实体类")
    @GetMapping(path = {"entities-external/datasource/{oid}/schema/{schemaName}/table/{tableName}"})
    public ResponseMsg<List<?>> getExternalEntities(
            @ApiParam(value = "数据源oid", required = true)
            @PathVariable String oid,
            @ApiParam(value = "筛选的模式名称", required = true)
            @PathVariable String schemaName,
            @ApiParam(value = "筛选的表名称", required = true)
            @PathVariable String tableName) {
        // Uses the same path shape as the check endpoint, and the service's list is returned as
        // ResponseMsg<List<?>>, leaving the element type to the service.
        return new ResponseMsg<List<?>>(metaModelService.getExternalEntitiesByOidAndSchemaNameAndTableName(oid, schemaName, tableName));
    }

}
