/*
 * Serves entity-class metadata under dwf/v1/meta through MetaModelService and OperationService.
 * The endpoints cover listing internal, external or all entities; finding the relation classes in
 * which an entity is the left or right class; and a POST that checks a class for running workflow
 * instances. The listing endpoint is the most involved. It applies defaults to three optional
 * flags, then builds either lightweight EntityRsp items or attribute-bearing EntityAttrRsp items.
 * When asked, it adds per-class query and system operation counts looked up by className. Relation
 * lookups first call checkClassExists, which throws RestClientException for unknown names.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.EntityAttrRsp;
import edu.bratato.platform.controller.modeler.rsp.EntityRsp;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

/**
 * 实体类模型元信息
 * <ul>
 *     <li>获取所有实体类/内部实体类/外部实体类</li>
 *     <li>获取以该实体类为右类的关联类</li>
 *     <li>获取以该实体类为左类的关联类</li>
 * </ul>
 */
@Api(tags = "实体类模型元信息")
@RestController
@RequestMapping("dwf/v1/meta/")
public class MetaEntityController {
    @Autowired
    MetaModelService metaModelService;

    @Autowired
    OperationService operationService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * A POST endpoint whose body carries no data. The result is conveyed only by whether
     * checkProcessByClassName returns normally or throws.
     */
    @ApiOperation("检查某类是否有正在运行的工作流实例")
    @PostMapping(path = {"/workflow/check-process-bindclass/{name}"})
    public ResponseMsg checkProcessByEnClass(
            @ApiParam(value = "类名", required = true) @PathVariable String name) {
        metaModelService.checkProcessByClassName(name);
        return new ResponseMsg<>();
    }

    @ApiOperation("获取所有内部实体类")
    @GetMapping(path = {"/entities-internal"})
    public ResponseMsg<List<?>> getInternalEntities() {
        return new ResponseMsg<>(metaModelService.getInternalEntities());
    }

    @ApiOperation("获取所有外部实体类")
    @GetMapping(path = {"/entities-external"})
    public ResponseMsg<List<?>> getExternalEntities() {
        return new ResponseMsg<>(metaModelService.getExternalEntities());
    }

    @ApiOperation("获取所有实体类")
    @GetMapping(path = "/entities")
    public ResponseMsg<List<?>> listAllEntities(@ApiParam(value = "是否返回操作数", defaultValue = "false") @RequestParam(required = false) Boolean needOperationCount, @ApiParam(value = "是否返回属性", defaultValue = "false") @RequestParam(required = false) Boolean needAttributes, @ApiParam(value = "是否返回系统属性", defaultValue = "true") @RequestParam(required = false) Boolean needSysAttr) {
        // Missing flags default to false, false and true, matching each parameter's documented
        // defaultValue.
        if (needOperationCount == null) {
            needOperationCount = false;
        }
        if (needAttributes == null) {
            needAttributes = false;
        }
        if (needSysAttr == null) {
            needSysAttr = true;
        }
        // Both count maps are fetched before branching, whether or not counts were requested, and
        // both branches below reuse them.
        Map<String, Integer> queryOperationCount = operationService.getQueryOperationCountOfAllEntities();
        Map<String, Integer> systemOperationCount = operationService.getSystemOperationCountOfAllEntities();

        // Without attributes, each item from getAllItemClass is wrapped as an EntityRsp holding
        // the raw MetaClassDO.
        if (!needAttributes) {
            List<EntityRsp> entityRsps = new ArrayList<>();
            List<MetaClassDO> entities = metaModelService.getAllItemClass();
            for (MetaClassDO metaClassDO : entities) {
                EntityRsp entityRsp = new EntityRsp();
                entityRsp.setMetaClassDO(metaClassDO);
                entityRsps.add(entityRsp);
            }

            if (needOperationCount) {
                // Counts are keyed by className. A class missing from either map gets a null
                // number rather than 0, because Map.get returns null for absent keys.
                entityRsps.forEach(entityRsp -> {
                    entityRsp.setQueryOperationNumber(queryOperationCount.get(entityRsp.getMetaClassDO().getClassName()));
                    entityRsp.setSystemOperationNumber(systemOperationCount.get(entityRsp.getMetaClassDO().getClassName()));
                });
            }
            return new ResponseMsg<>(entityRsps);
        } else {
            List<EntityAttrRsp> entityAttrRsps = new ArrayList<>();
            // With attributes, the list comes from getAllMetaClass and is narrowed to classes
            // whose parentClass is exactly "IdItem". Any class with a null parentClass, or whose
            // parent is another class, is excluded from this branch.
            List<MetaClassBO> entities = metaModelService.getAllMetaClass(needSysAttr).stream().filter(metaClassBO -> metaClassBO.getParentClass() != null && metaClassBO.getParentClass().equals("IdItem")).collect(Collectors.toList());

            for (MetaClassBO metaClassBO : entities) {
                EntityAttrRsp entityAttrRsp = new EntityAttrRsp();
                entityAttrRsp.setMetaClassBO(metaClassBO);
                entityAttrRsps.add(entityAttrRsp);

            }
            if (needOperationCount) {
                // Same count lookup as the other branch, keyed by the MetaClassBO's className,
                // with null for classes absent from a map.
                entityAttrRsps.forEach(entityAttrRsp -> {
                    entityAttrRsp.setQueryOperationNumber(queryOperationCount.get(entityAttrRsp.getMetaClassBO().getClassName()));
                    entityAttrRsp.setSystemOperationNumber(systemOperationCount.get(entityAttrRsp.getMetaClassBO().getClassName()));

                });
            }
            return new ResponseMsg<>(entityAttrRsps);
        }

    }

    @ApiOperation("获取以该实体类为右类的关联类")
    @GetMapping(path = "/entities/{name}/forward-relations")
    public ResponseMsg<List<MetaRelationDO>> findForwardRelations(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name) {
        checkClassExists(name);
        return new ResponseMsg<>(metaModelService.getRelationsAsRight(name));
    }

    @ApiOperation("获取以该实体类为左类的关联类")
    @GetMapping(path = "/entities/{name}/backward-relations")
    public ResponseMsg<List<MetaRelationDO>> findBackwardRelations(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name) {
        checkClassExists(name);
        return new ResponseMsg<>(metaModelService.getRelationsAsLeft(name));
    }

    /**
     * Throws RestClientException rather than the PlatformException used by the other modeler
     * controllers, so clients may see a different error type for an unknown class here.
     */
    private void checkClassExists(String name) {
        if (metaModelService.getClassByName(name) == null) {
            throw new RestClientException("类" + name + "不存在");
        }
    }

}
