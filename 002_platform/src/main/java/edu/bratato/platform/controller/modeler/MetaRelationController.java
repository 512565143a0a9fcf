/*
 * Exposes two POST endpoints under dwf/v1/meta/ for relation-class metadata, and both simply hand
 * off to MetaModelService. One creates a batch of relation classes and returns the list of strings
 * the service produces. The other updates one relation class's basic information and answers with
 * an empty ResponseMsg.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.req.NoAttrsMetaRelationBO;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 关联类相关接口
 */
@Api(tags = "关联类元信息")
@RestController
@RequestMapping(value = "dwf/v1/meta/")
public class MetaRelationController {

    @Autowired
    MetaModelService metaModelService;

    /**
     * The method is synchronized on the controller instance, so concurrent create requests run one
     * at a time. The service gets the whole list plus a fixed false flag, and its result goes back
     * unchanged.
     */
    @ApiOperation(value = "添加关联类")
    @PostMapping(path = "relations-create")
    public synchronized ResponseMsg<List<String>> createClass(@ApiParam(value = "关联类模型列表. id可以留空, 后台会自动生成", required = true) @RequestBody List<NoAttrsMetaRelationBO> metaClassBOList) {
        return new ResponseMsg<>(metaModelService.addRelationsAndTransform(metaClassBOList, false));
    }

    @ApiOperation(value = "更新关联类的基本信息")
    @PostMapping(path = "relation-update")
    public ResponseMsg updateClass(@ApiParam(value = "关联类模型信息, 其中的id指定了要更新的关联类", required = true) @RequestBody NoAttrsMetaRelationBO metaRelationBO) {
        // The response carries no data, and the empty ResponseMsg is only built after the service
        // call returns. A failure therefore reaches the caller only as an exception from the
        // service.
        metaModelService.updateRelationAndTransform(metaRelationBO);
        return new ResponseMsg();
    }

}
