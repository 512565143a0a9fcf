/*
 * Exposes read-only GET endpoints under dwf/v1/meta for class metadata covering entity, relation
 * and module classes. Most endpoints first confirm the named class exists through
 * checkClassExists, which throws PlatformException when MetaModelService returns null, and only
 * then call the service that produces the payload. Endpoints that need a runtime context build a
 * fresh environment through EnvironmentBuilder on each request. The results are wrapped in
 * ResponseMsg, and a few are adjusted before returning: some child classes are filtered out, empty
 * display names are filled in, and native SQL gets a prefix.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.OperationsCollectionBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <h1>元模型-类的相关接口</h1>
 * <ul>
 * <li>获取所有类的类名</li>
 * </ul>
 */
@Api(tags = "模型类(实体类/关联类/模块类)的通用接口")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaClassCommonController {
    /**
     * The four collaborators below are injected by Spring and shared by all requests; the
     * controller holds no per-request state in fields.
     */
    @Autowired
    MetaModelService metaModelService;

    @Autowired
    OperationService operationService;

    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @ApiOperation(value = "获取所有类(实体类/关联类/模块类)的类名，包含所属类别信息")
    @GetMapping(path = "/class-names-min")
    public ResponseMsg<List<Map<String, String>>> listAllClassNamesMin() {
        return new ResponseMsg<>(metaModelService.getAllMetaClassNamesMinWithCategory());
    }

    @ApiOperation(value = "获取所有类(实体类/关联类/模块类)的类名")
    @GetMapping(path = "/class-names")
    public ResponseMsg<Map<String, String>> listAllClassNames() {
        // A new environment is built on each call and passed to the service, rather than being
        // cached on the controller.
        return new ResponseMsg<>(metaModelService.getAllMetaClassNames(environmentBuilder.buildEnvironment()));
    }

    @ApiOperation(value = "获取指定类(实体类/模块类)")
    @GetMapping(path = {"/classes/{name}", "/entities/{name}", "/modules/{name}"})
    public ResponseMsg<MetaClassBO> findClassByName(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name) {
        // Throws PlatformException for an unknown name; the class is then looked up a second time
        // to produce the response.
        checkClassExists(name);
        return new ResponseMsg<>(metaModelService.getClassByName(name));
    }

    @ApiOperation(value = "获取指定类(实体类/关联类)的子类")
    @GetMapping(path = "/classes/{name}/children")
    public ResponseMsg<List<MetaClassDO>> findChildren(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name) {
        checkClassExists(name);
        // Children whose className exactly matches one of these five names are removed, so a child
        // list [Modeler, Part] is returned as [Part].
        Set<String> notNeed = new HashSet<>(Arrays.asList("Modeler", "Org", "Rules", "Omf", "Vaults"));
        return new ResponseMsg<>(metaModelService.getChildren(name).stream()
                .filter(module -> !notNeed.contains(module.getClassName())).collect(Collectors.toList()));
    }

    @ApiOperation(value = "获取某个类(实体类/关联类)的所有属性")
    @GetMapping(path = {"/class/{name}/attributes", "/entities/{name}/attributes", "/relations/{name}/attributes"})
    public ResponseMsg<List<MetaAttributeBO>> findClassAttributes(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name,
            @ApiParam(value = "是否返回系统属性", defaultValue = "true") @RequestParam(required = false) Boolean needSysAttr) {
        // Defaults to true when omitted, which matches the documented defaultValue, so system
        // attributes are included unless the caller sends false.
        if (needSysAttr == null) {
            needSysAttr = true;
        }

        // true selects the full class with all attributes, while false selects a view that holds
        // only custom attributes.
        MetaClassBO metaClassBO = needSysAttr ? metaModelService.getClassByName(name, true) : metaModelService.getClassOnlyWithCustomAttrByName(name, true);
        // Existence is checked on the fetched result here instead of through checkClassExists, so
        // this endpoint performs only one lookup.
        if (metaClassBO == null) {
            throw new PlatformException("类" + name + "不存在");
        }

        List<MetaAttributeBO> attrs = metaClassBO.getAttributes();
        // Fills in missing display names in place on the returned attribute objects. An attribute
        // named "weight" whose displayName is null or "" is returned with displayName "weight",
        // while a non-empty displayName is left unchanged.
        for (MetaAttributeBO each : attrs) {
            if (each.getDisplayName() != null && !each.getDisplayName().isEmpty()) {
                continue;
            }
            each.setDisplayName(each.getAttributeName());
        }
        return new ResponseMsg<>(attrs);
    }

    @ApiOperation(value = "获取某个类(实体类/关联类)的操作")
    @GetMapping(path = {"/entities/{name}/operations", "/relations/{name}/operations"})
    public ResponseMsg<OperationsCollectionBO> listOperationsOfEntity(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name) {
        checkClassExists(name);
        // Requires both the class name and a freshly built environment.
        return new ResponseMsg<>(operationService.getOperationsCollectionBOByEntityClassName(environmentBuilder.buildEnvironment(), name));
    }

    @ApiOperation(value = "获取某个类(实体类/关联类)的某个操作")
    @GetMapping(path = {"/entities/{name}/operations/{oprName}", "/relations/{name}/operations/{oprName}"})
    public ResponseMsg<QueryOprConfig> operationOfEntity(
            @ApiParam(value = "类英文名", required = true) @PathVariable String name,
            @ApiParam(value = "操作名", required = true) @PathVariable String oprName) {
        checkClassExists(name);
        // Only the class is checked here; what happens for an unknown oprName depends on
        // getQueryOpr.
        return new ResponseMsg<>(operationService.getQueryOpr(name, oprName));
    }

    @ApiOperation(value = "根据类名获取原生查询语句")
    @GetMapping(path = {"/nativequery/{className}/get-native-query"})
    public ResponseMsg<?> getNativeQuery(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
                                         @ApiParam(value = "是否返回joined查询语句(仅限于关联类)", defaultValue = "false") @RequestParam(required = false) Boolean isJoined) {
        // Defaults to false when omitted; the parameter description limits joined queries to
        // relation classes.
        if (isJoined == null) {
            isJoined = false;
        }
        String sql = objectAccessService.getNativeQuery(className, isJoined);
        // A null or empty SQL string is reported as an error, so the client never receives the
        // bare prefix alone.
        if (sql == null || sql.isEmpty()) {
            throw new PlatformException("sql语句为空");
        }
        // The SQL is returned as a single string with a prefix; for example, "select 1" comes back
        // as "nativequery:select 1".
        return new ResponseMsg<>("nativequery:" + sql);
    }

    /**
     * Looks up the class and throws PlatformException with a message naming the class when the
     * lookup returns null. Otherwise it returns the class, although every caller in this
     * controller ignores that return value.
     */
    private MetaClassBO checkClassExists(String name) {
        MetaClassBO metaClassBO = metaModelService.getClassByName(name);
        if (metaClassBO == null) {
            throw new PlatformException("类" + name + "不存在");
        }
        return metaClassBO;
    }
}
