/*
 * Serves GET endpoints under dwf/v1/meta/ that return relation class metadata, taking the lookups
 * from MetaModelService and the operation counts from OperationService. The list endpoint wraps
 * each relation in an EntityAttrRsp. It can also attach each relation's query and system operation
 * counts, looked up by class name.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.EntityAttrRsp;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaClassTreeNode;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "关联类元信息")
@RestController
@RequestMapping("dwf/v1/meta/")
public class MetaRelationCommonController {

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OperationService operationService;

    @ApiOperation("获取所有关联类(树形结构)")
    @GetMapping(path = "relations/tree")
    public ResponseMsg<MetaClassTreeNode> getRelationsTree() {
        // The service builds the tree starting from the class named "Relation".
        return new ResponseMsg<>(metaModelService.getTreeByRoot("Relation"));
    }

    @ApiOperation("获取所有关联类")
    @GetMapping(path = "relations")
    public ResponseMsg<List<?>> listAllRelations(
            @ApiParam(value = "是否返回操作数",defaultValue = "false") @RequestParam(required = false) Boolean needOperationCount,
            @ApiParam(value = "是否返回属性",defaultValue = "false") @RequestParam(required = false) Boolean needAttributes,
            @ApiParam(value = "是否返回系统属性",defaultValue = "true") @RequestParam(required = false) Boolean needSysAttr){
        // When absent, these flags default to no operation counts, no attributes and system
        // attributes included. The Swagger defaultValue only documents this, because the
        // @RequestParam declarations carry no default.
        if(needOperationCount == null)
            needOperationCount = false;
        if(needAttributes == null)
            needAttributes = false;
        if(needSysAttr == null)
            needSysAttr = true;
        // Both count maps are fetched on every call, even when needOperationCount is false and
        // they are never read.
        Map<String,Integer> queryOperationCount = operationService.getQueryOperationCountOfAllRelations();
        Map<String,Integer> systemOperationCount = operationService.getSystemOperationCountOfAllRelations();
        List<MetaRelationBO> entities = metaModelService.getAllRelations(needAttributes,needSysAttr);
        List<EntityAttrRsp> entityAttrRsps = new ArrayList<>();
        // The response keeps the order of the service's relation list, with one EntityAttrRsp per
        // relation.
        for(MetaRelationBO metaRelationBO:entities){
            EntityAttrRsp entityAttrRsp = new EntityAttrRsp();
            entityAttrRsp.setMetaRelationBO(metaRelationBO);
            entityAttrRsps.add(entityAttrRsp);
        }
        if(needOperationCount){
            // Counts are keyed by the relation's class name, so a relation missing from either map
            // gets a null count rather than zero.
            entityAttrRsps.forEach(entityAttrRsp -> {entityAttrRsp.setQueryOperationNumber(queryOperationCount.get(entityAttrRsp.getMetaRelationBO().getClassName()));
                entityAttrRsp.setSystemOperationNumber(systemOperationCount.get(entityAttrRsp.getMetaRelationBO().getClassName()));
            });
        }
        return new ResponseMsg<>(entityAttrRsps);
    }

    @ApiOperation("获取指定关联类")
    @GetMapping(path = "relations/{name}")
    public ResponseMsg<MetaRelationBO> findRelationByName(
            @ApiParam(value = "关联类名", required = true) @PathVariable String name){
        // The named relation is returned exactly as the service gives it; this method makes no
        // existence check of its own.
        return new ResponseMsg<>(metaModelService.getRelationByName(name));
    }



}
