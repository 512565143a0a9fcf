/*
 * Serves endpoints under dwf/v1/meta/ that inspect database structure. For external data sources
 * chosen by oid, it returns schemas, tables and column details; for the default data source, it
 * returns tables and columns. Most handlers pass path and query values straight to
 * MetaModelService, while the column-detail lookups call IMetaResourceDao directly. Only
 * getAllColumnsByTableName handles its input itself, trimming a schema prefix and checking the
 * table before reading its columns.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.service.modeler.MetaModelService;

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

/* *
 *  介绍: 与资源相关的操作
 */
@Api(tags = "数据连接")
@RestController
@RequestMapping("dwf/v1/meta/")
public class MetaResourceController {

    @Autowired
    MetaModelService metaModelService;
    /**
     * Called directly by the two column-detail endpoints instead of going through
     * MetaModelService.
     */
    @Autowired
    IMetaResourceDao metaResourceDao;

    @ApiOperation(value = "查询外部数据库中的所有表名（information_schema和pg_catalog除外）")
    @GetMapping(path = "datasources/{dataSourceOid}/dbtables")
    public ResponseMsg<List<String>> getAllExtDBTables(@ApiParam(value = "数据源oid", required = true) @PathVariable String dataSourceOid){
        return new ResponseMsg<>(metaModelService.getExtTables(dataSourceOid));
    }

    @ApiOperation(value = "查询外部数据库中的所有模式（information_schema和pg_catalog除外，只返回有表的模式）")
    @GetMapping(path = "datasources/{dataSourceOid}/dbschema")
    public ResponseMsg<List<String>> getAllExtDBSchema(@ApiParam(value = "数据源oid", required = true) @PathVariable String dataSourceOid){
        return new ResponseMsg<>(metaModelService.getExtSchema(dataSourceOid));
    }

    @ApiOperation(value = "查询外部数据库中指定模式的所有表名（information_schema和pg_catalog除外）")
    @GetMapping(path = "datasources/{dataSourceOid}/dbschema/{schema}/dbtables")
    public ResponseMsg<List<String>> getAllExtDBTablesBySchema(@ApiParam(value = "数据源oid", required = true) @PathVariable String dataSourceOid,
                                                                @ApiParam(value = "模式名", required = true, defaultValue = "public") @PathVariable String schema){
        return new ResponseMsg<>(metaModelService.getExtTablesBySchema(dataSourceOid,schema));
    }

    @ApiOperation(value = "获取外部数据库某个表中的所有列的详细信息")
    @PostMapping(path = "datasources/{dataSourceOid}/dbtable-column-details")
    public ResponseMsg<List<MetaAttributeDO>> getAllExtColumnDetailsByTableName(@ApiParam(value = "数据源oid", required = true) @PathVariable String dataSourceOid,
                                                                                    @ApiParam(value = "数据库表名", required = true) @RequestBody String[] tableNames){
        // Only the first table name in the request body is used, and any further names are
        // ignored. An empty array throws ArrayIndexOutOfBoundsException before the service is
        // reached.
        return new ResponseMsg<>(metaModelService.getExtTableColumnsDetail(dataSourceOid,tableNames[0]));
    }

    @ApiOperation(value = "根据关键字模糊查询当前数据库中的所有相关表名，关键字为空则返回所有表名（默认数据源）")
    @GetMapping(path = "dbtables")
    public ResponseMsg<List<String>> getAllDBTables(@ApiParam(value = "关键字") @RequestParam(required = false) String keyword,
                                                    @ApiParam(value = "是否返回已删除的表") @RequestParam(required = false) Boolean withDeletedTables){
        // A missing flag means deleted tables are left out. The keyword is passed on unchanged and
        // may be null.
        if(withDeletedTables == null)
            withDeletedTables = false;
        return new ResponseMsg<>(metaModelService.getTables(keyword,withDeletedTables));
    }

    @ApiOperation(value = "获取某个数据库表中的除plt_oid以外的所有列名（默认数据源）")
    @GetMapping(path = "dbtables/{tableName}/columns")
    public ResponseMsg<List<String>> getAllColumnsByTableName(@ApiParam(value = "数据库表名", required = true) @PathVariable String tableName){
        // The schema is fixed to "public", whatever prefix the caller sends.
        String schema = "public";
        // Everything up to and including the first dot is dropped, so "sales.orders" becomes
        // "orders" and "a.b.c" becomes "b.c". The check below still looks in "public", not in the
        // schema that was stripped off.
        if(tableName.contains(".")){
            tableName = tableName.substring(tableName.indexOf(".") + 1);
        }
        // The existence check runs before the column query. Only the stripped table name reaches
        // getTableColumns, which is given no schema.
        metaModelService.checkTableExists(tableName, schema);
        return new ResponseMsg<>(metaModelService.getTableColumns(tableName));
    }

    @ApiOperation(value = "获取某个数据库表中的所有列的详细信息（异构、默认数据源）")
    @GetMapping(path = "dbtables/{tableName}/columns/details")
    public ResponseMsg<List<MetaAttributeDO>> getAllColumnDetailsByTableName(@ApiParam(value = "数据库表名", required = true) @PathVariable String tableName){
        // Uses the single-argument DAO overload, which receives only the table name and no data
        // source oid.
        return new ResponseMsg<>(metaResourceDao.getTableColumnsDetail(tableName));
    }

    @ApiOperation(value = "获取某数据源某模式某表中的所有列的详细信息")
    @GetMapping(path = "datasources/{dataSourceOid}/dbtables/{tableName}/columns-details")
    public ResponseMsg<List<MetaAttributeDO>> getAllColumnDetailsBySchemaNameTableName(
            @ApiParam(value = "数据源oid", required = true) @PathVariable String dataSourceOid,
            @ApiParam(value = "数据库表名", required = true) @PathVariable String tableName){
        // Uses the two-argument overload, scoped to the given data source oid; no schema value is
        // passed, only the oid and the table name.
        return new ResponseMsg<>(metaResourceDao.getTableColumnsDetail(dataSourceOid,tableName));
    }
}
