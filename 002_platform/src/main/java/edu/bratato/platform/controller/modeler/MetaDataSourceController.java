/*
 * Creates, updates and deletes data source metadata under dwf/v1/meta by calling MetaModelService
 * directly, with no checks in the controller. Create returns the service's result as the payload.
 * Update and delete turn a false result into a response with code 500 and a generic failure
 * message rather than throwing.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据源元信息
 */
@Api(tags = "数据源元信息")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaDataSourceController {

    /**
     * Handles every data source write, and its boolean results decide the update and delete
     * responses below.
     */
    @Autowired
    MetaModelService metaModelService;

    /**
     * 新增数据源
     */
    @ApiOperation(value = "新增数据源")
    @PostMapping(path = "datasources-create" )
    public synchronized ResponseMsg<MetaDataSourceDO> createDataSource(@ApiParam(value = "数据源元信息", required = true) @RequestBody MetaDataSourceDO metaDataSourceDO){
        // Synchronized, so concurrent creations through this controller run one at a time, and the
        // false flag is fixed for this endpoint.
        return new ResponseMsg(metaModelService.createDataSource(metaDataSourceDO, false));
    }

    /**
     * 更新数据源
     */
    @ApiOperation(value = "更新数据源的基本信息")
    @PostMapping(path = "datasources-update" )
    public ResponseMsg updateDataSource(@ApiParam(value = "数据源元信息, 其中oid指定了要更新的数据源", required = true) @RequestBody MetaDataSourceDO metaDataSourceDO){
        // The oid in the body selects the data source to update, and a true result means success.
        if (metaModelService.updateDataSource(metaDataSourceDO)) {
            return new ResponseMsg();
        }
        return new ResponseMsg(500, "未知原因，更新失败");
    }

    /**
     * 删除数据源
     */
    @ApiOperation(value = "删除某个数据源")
    @PostMapping(path = "datasources-delete/{oid}" )
    public ResponseMsg deleteDataSource(@ApiParam(value = "数据源oid", required = true) @PathVariable String oid,
                                        @RequestParam(required = false)  Boolean cascade){
        // No default value is declared, so an absent cascade arrives as null and becomes a
        // non-cascading delete.
        if (cascade == null) {
            cascade = false;
        }
        if (metaModelService.deleteDataSource(oid, cascade)) {
            return new ResponseMsg();
        }
        return new ResponseMsg(500, "未知原因，删除失败");
    }

}
