/*
 * Exposes read-only GET endpoints under dwf/v1/meta for attribute metadata, each delegating to the
 * injected MetaModelService and wrapping the service result in a ResponseMsg. The endpoints list
 * the supported data types, search attributes by an optional keyword, return one attribute by
 * name, and list the classes an attribute is bound to. The controller keeps no state beyond the
 * shared service reference.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <h1>元模型-属性相关接口</h1>
 * <ul>
 * <li>获取所有支持的数据类型</li>
 * <li>获取指定属性</li>
 * </ul>
 */
@Api(tags = "属性元信息")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaAttributeCommonController {
    /**
     * Injected by Spring and shared by every endpoint in this controller.
     */
    @Autowired
    MetaModelService metaModelService;

    @ApiOperation(value = "获取属性可能的所有数据类型")
    @GetMapping(path = "/attribute-types")
    public ResponseMsg<Map<String, String>> getAllAttributeTypes() {
        return new ResponseMsg<>(metaModelService.getSupportTypes());
    }

    /**
     * When the keyword parameter is omitted, Spring passes null and the service receives it
     * unchanged; per the operation notes, an empty keyword means all attributes are returned.
     */
    @ApiOperation(value = "模糊查询属性/获取所有属性", notes = "通过关键字模糊查询属性；如果关键字为空，则返回所有属性")
    @GetMapping(path = "/attributes")
    public ResponseMsg<List<MetaAttributeDO>> blurQueryAttributesByKeyword(
            @RequestParam(required = false) String keyword) {
        return new ResponseMsg<>(metaModelService.blurQueryAttrEntityByName(keyword));
    }

    @ApiOperation(value = "获取属性信息")
    @GetMapping(path = "/attributes/{name}")
    public ResponseMsg<MetaAttributeDO> findAttribute(
            @ApiParam(value = "属性英文名", required = true) @PathVariable String name) {
        // The value returned by the existence check is itself the attribute sent back to the
        // client.
        return new ResponseMsg<>(metaModelService.checkAttrExists(name));
    }

    @ApiOperation(value = "获取属性绑定的类")
    @GetMapping(path = "/attributes/{name}/bind-classes")
    public ResponseMsg<List<MetaClassDO>> findBindClasses(
            @ApiParam(value = "属性英文名", required = true) @PathVariable String name) {
        // Called only for its check before the lookup below, and its returned attribute is
        // discarded; the bound classes are then fetched separately by the same name.
        metaModelService.checkAttrExists(name);
        return new ResponseMsg<>(metaModelService.getClassByAttr(name));
    }

}
