/*
 * Offers create, update and delete endpoints for attribute metadata under dwf/v1/meta, and each
 * one validates through MetaModelService before calling its matching write method. Create
 * validates a whole list and returns the service's list of strings. Update first checks that the
 * named attribute exists and then validates it. Delete checks existence and turns a false result
 * from the service into an exception.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

/**
 * 属性元信息
 */
@Api(tags = "属性元信息")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaAttributeController {

    @Autowired
    MetaModelService metaModelService;

    /**
     * 批量创建属性
     */
    @ApiOperation(value = "批量创建属性")
    @PostMapping(path = "attributes-create" )
    public synchronized ResponseMsg<List<String>> createAttributes(@ApiParam(value = "属性模型信息列表, id要留空, 后台会自动生成id", required = true) @RequestBody List<MetaAttributeDO> attributeDOList){
        // The whole list is validated before anything is added, with the flag set to true here and
        // to false on update. Because the method is synchronized, two create batches through this
        // controller cannot interleave their validation and insertion.
        metaModelService.checkAttributesLegal(attributeDOList, true);
        return new ResponseMsg<>(metaModelService.addAttributes(attributeDOList, false));
    }

    /**
     * 更新属性
     */
    @ApiOperation(value = "更新属性")
    @PostMapping(path = "attributes-update" )
    public ResponseMsg updateAttribute(@ApiParam(value = "属性模型信息，其中的id和属性名指定了要更新的属性", required = true) @RequestBody MetaAttributeDO metaAttributeDO){
        // Existence is looked up by the attribute name in the body, before validation and before
        // the update.
        metaModelService.checkAttrExists(metaAttributeDO.getAttributeName());
        metaModelService.checkAttributesLegal(Collections.singletonList(metaAttributeDO), false);
        metaModelService.updateAttribute(metaAttributeDO);
        return new ResponseMsg<>();
    }


    /**
     * 删除属性
     */
    @ApiOperation(value = "删除属性")
    @PostMapping(path = "attributes-delete/{name}" )
    public ResponseMsg deleteAttribute(@ApiParam(value = "属性英文名", required = true) @PathVariable String name,
                                       @ApiParam(value = "强制删除") @RequestParam(required = false, defaultValue = "false") Boolean force){
        // Keeps the unboxing of force in the service call below from failing if null still
        // arrives.
        if (force == null) {
            force = false;
        }
        metaModelService.checkAttrExists(name);
        // A false result from the service is reported as a RestClientException saying that the
        // attribute does not exist, rather than as a failure code in the response.
        if (metaModelService.deleteAttribute(name, force)) {
            return new ResponseMsg();
        } else {
            throw new RestClientException("属性" + name + "不存在");
        }
    }

}
