/*
 * Gathers the endpoints under dwf/v1/meta that manage model classes: batch creation, update and
 * deletion of classes, binding and unbinding attributes, and binding and unbinding operations to
 * class views. Almost every method delegates to MetaModelService, and the private checkClassExists
 * looks the class up by name first and throws PlatformException when it is missing. Deletion
 * carries the most rules: two system class names are refused outright, checkDefaultModule protects
 * an app's default, top and bottom modules, and non-cascading deletes of item, external item or
 * relation classes are checked against processes. Operation endpoints pass an environment built
 * for each request.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.req.BindOperationsReq;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaOperationBO;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型类的通用接口
 */
@Api(tags = "模型类(实体类/关联类/模块类)的通用接口")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaClassController {

    /**
     * Performs every class, attribute and operation read and write that these endpoints make.
     */
    @Autowired
    MetaModelService metaModelService;

    /**
     * Builds the environment for each request that the operation bind and unbind calls receive.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * 批量新增类(实体类/关联类/模块类)
     */
    @ApiOperation(value = "批量新增类(实体类/关联类/模块类)\n" +
            "- 类名className必须输入且唯一\n" +
            "- IsSystem默认为False\n" +
            "- id可以留空，后台会主动生成id\n")
    @PostMapping(path = {"classes-create", "entities-create"})
    public synchronized ResponseMsg<List<String>> createClass(@ApiParam(value = "模型类元信息列表", required = true) @RequestBody List<MetaClassDO> metaClassDOList,
                                   @ApiParam(value = "是否允许自身关联") @RequestParam(required = false, defaultValue = "false") Boolean withParentOid){
        // Spring already substitutes false when the parameter is absent, and this check keeps the
        // unboxing below from failing if null still arrives.
        if (withParentOid == null) {
            withParentOid = false;
        }
        // The third argument is fixed at false for this endpoint. Because the method is
        // synchronized, concurrent batch creations through this controller run one at a time.
        return new ResponseMsg<>(metaModelService.addClassesAndTransform(metaClassDOList, withParentOid, false));
    }


    /**
     * 更新类(实体类/关联类/模块类)的基本信息
     */
    @ApiOperation(value = "更新类(实体类/关联类/模块类)的基本信息")
    @PostMapping(path = {"classes-update", "entities-update", "modules-update"})
    public ResponseMsg updateClass(@ApiParam(value = "模型类元信息, 其中的id指定了要更新的类", required = true) @RequestBody MetaClassDO metaClassDO) {
        // Unlike the delete and bind endpoints, no existence check is made here, and the body goes
        // to the service as received.
        metaModelService.updateClassAndTransform(metaClassDO);
        return new ResponseMsg<>();
    }

    /**
     * 删除某个类(实体类/关联类/模块类)
     */
    @ApiOperation(value = "删除某个类(实体类/关联类/模块类)")
    @PostMapping(path = {"classes-delete/{name}", "entities-delete/{name}", "relations-delete/{name}", "modules-delete/{name}"})
    public ResponseMsg deleteClass(@ApiParam(value = "类英文名", required = true) @PathVariable String name,
                                   @RequestParam(required = false) Boolean cascade) {
        // cascade declares no default value, so an absent parameter arrives as null and means a
        // non-cascading delete.
        if (cascade == null) {
            cascade = false;
        }
        // These two system classes are refused by name before any lookup, so the error is raised
        // even when no such class is stored.
        if (name.equals("MetaDataSource") || name.equals("MetaDataSet")) {
            throw new PlatformException("类" + name + "为系统类，不允许删除");
        }
        // Throws PlatformException when the class is unknown. The returned class supplies the app
        // id, name and category that the checks below use.
        MetaClassBO metaClassBO = checkClassExists(name);
        checkDefaultModule(metaClassBO);
        // The process check by class name runs only for a non-cascading delete of an item,
        // external item or relation class. Module classes and cascading deletes skip it.
        if (!cascade) {
            if (ClassCategory.ItemClass.equals(metaClassBO.getClassCategory()) ||
                    ClassCategory.ExternalItemClass.equals(metaClassBO.getClassCategory()) ||
                    ClassCategory.RelationClass.equals(metaClassBO.getClassCategory())) {
                metaModelService.checkProcessByClassName(name);
            }
        }
        metaModelService.deleteClassAndTransform(name, cascade);
        return new ResponseMsg<>();
    }

    /**
     * 批量绑定属性库的属性到类(实体类/关联类)，只允许修改属性显示名、默认值
     */
    @ApiOperation(value = "批量绑定属性库的属性到类(实体类/关联类)，只允许修改属性显示名、默认值")
    @PostMapping(path = {"entities/{name}/attributes-bind", "relations/{name}/attributes-bind"})
    public ResponseMsg bindAttributeToClass(@ApiParam(value = "类英文名", required = true) @PathVariable String name,
                                            @ApiParam(value = "类绑定属性模型信息列表，其中的属性名指定了要绑定的属性", required = true) @RequestBody List<MetaAttributeDO> attributes) {
        // 检查所属类是否存在
        checkClassExists(name);
        // The class must exist first, and the attribute list then goes to the service as received.
        metaModelService.bindAttributesToClassAndTransform(name, attributes);
        return new ResponseMsg<>();
    }

    /**
     * 批量绑定自定义属性到类(实体类/关联类)
     */
    @ApiOperation(value = "批量绑定自定义属性到类(实体类/关联类)")
    @PostMapping(path = {"entities/{name}/custom-attributes-bind", "relations/{name}/custom-attributes-bind"})
    public ResponseMsg addAttributeToClass(@ApiParam(value = "类英文名", required = true) @PathVariable String name,
                                           @ApiParam(value = "类绑定属性模型信息列表", required = true) @RequestBody List<ClassToAttributeDO> classToAttributeDOS) {
        // 检查所属类是否存在
        checkClassExists(name);
        // Uses the same existence check as binding library attributes, but the body here is a list
        // of class-to-attribute records.
        metaModelService.addClassToAttributeDO(name, classToAttributeDOS);
        return new ResponseMsg<>();
    }
    /**
     * 更新类(实体类/关联类)绑定属性的信息（禁止修改属性id、属性名、属性类型、属性长度、属性目录、类名）
     */
    @ApiOperation(value = "更新类(实体类/关联类)绑定属性的信息（禁止修改属性id、属性名、属性类型、属性长度、属性目录、类名）")
    @PostMapping(path = {"entities/{name}/attributes-update", "relations/{name}/attributes-update"})
    public ResponseMsg updateAttributeToClass(@ApiParam(value = "类英文名", required = true) @PathVariable String name,
                                              @ApiParam(value = "类绑定属性模型信息，其中的attributeName指定了要更新的属性", required = true) @RequestBody ClassToAttributeDO classToAttributeDO) {
        // 检查所属类是否存在
        checkClassExists(name);
        // The path name picks the class, and the body's attributeName picks which binding is
        // updated.
        metaModelService.updateAttributeToClass(name, classToAttributeDO);
        return new ResponseMsg<>();
    }

    /**
     * 解除类(实体类/关联类)与属性的绑定
     */
    @ApiOperation(value = "解除类(实体类/关联类)与属性的绑定")
    @PostMapping(path = {"entities/{name}/attributes-untie/{attributeName}", "relations/{name}/attributes-untie/{attributeName}"})
    public ResponseMsg deleteAttributeFromClass(@ApiParam(value = "类英文名", required = true) @PathVariable String name,
                                                @ApiParam(value = "属性英文名列表", required = true) @PathVariable String attributeName
    ) {
        checkClassExists(name);
        // The service takes the attribute name first and the class name second.
        metaModelService.untieAttributeAndTransform(attributeName, name);

        return new ResponseMsg<>();
    }

    /**
     * 绑定单个操作到某个类的某个视图
     */
    @ApiOperation(value = "[此接口不建议使用，建议使用批量绑定操作的接口]绑定操作到某个类的某个视图(实体类/关联类/模块类)")
    @PostMapping(path = "modules/operations")
    public ResponseMsg createOperation(@ApiParam(value = "操作模型元信息", required = true) @RequestBody MetaOperationBO metaOperationBO) {

        // A null result from the binding call is reported as a response with code 500 and a
        // failure message instead of an exception.
        if (metaModelService.bindOperationToClassAndView(environmentBuilder.buildEnvironment(), metaOperationBO) != null) {
            return new ResponseMsg();
        } else {
            return new ResponseMsg(500, "新增失败");
        }
    }

    /**
     * 批量绑定多个操作到多个类(实体类/模块类)的某个视图
     */
    @ApiOperation(value = "批量绑定多个操作到多个类(实体类/模块类)")
    @PostMapping(path = "class/operations-batch-create")
    public ResponseMsg<List<String>> createOperations(@RequestBody BindOperationsReq req) {
        // Class, operation and view names go to the service as three separate lists together with
        // one icon, and the service's list of strings becomes the payload.
        return new ResponseMsg<>(metaModelService.bindOperationBatch(environmentBuilder.buildEnvironment(),
                req.getClassNames(), req.getOperationNames(), req.getViewNames(), req.getIcon()));
    }

    /**
     * 解除某个类与某个操作的绑定
     */
    @ApiOperation(value = "解除某个类与某个操作的绑定")
    @PostMapping(path = "class/{className}/views/{viewName}/operations-untie/{operationName}")
    public ResponseMsg deleteOperation(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
                                       @ApiParam(value = "视图名, 如Multi", required = true) @PathVariable String viewName,
                                       @ApiParam(value = "操作英文名", required = true) @PathVariable String operationName) {
        // A false result from the service becomes a code 500 response rather than an exception.
        if (metaModelService.deleteOper2C2V(environmentBuilder.buildEnvironment(), operationName,
                className, viewName)) {
            return new ResponseMsg();
        } else {
            return new ResponseMsg(500, "删除失败");
        }
    }

    /**
     * 检查类是否存在
     *
     * @param name 类英文名
     */
    private MetaClassBO checkClassExists(String name) {
        // The delete endpoint and every attribute-binding endpoint go through this check, so a
        // missing class fails with the same PlatformException message before any write is made.
        MetaClassBO metaClassBO = metaModelService.getClassByName(name);
        if (metaClassBO == null) {
            throw new PlatformException("类" + name + "不存在");
        }

        return metaClassBO;
    }

    /**
     * 检查默认模块 名称后缀和所属应用是否对的上
     */
    private void checkDefaultModule(MetaClassBO metaClassBO) {
        String appId = metaClassBO.getAppId();
        String className = metaClassBO.getClassName();
        // A class that has no app id or no name is never treated as a protected module.
        if (appId == null || className == null) {
            return;
        }

        // 默认/顶部/底部模块的名称与所属应用对应时不允许删除
        if (className.startsWith("APP") && className.length() == appId.length()
                && (className.endsWith("dft")
                || className.endsWith("btm")
                || className.endsWith("top"))) {
            // The part of the name between APP and the three-letter suffix must equal the app id
            // with its last six characters removed. Take className APPabcbtm and a nine-character
            // appId that starts with abc. Both lengths are 9, and the name starts with APP and
            // ends with btm. className.substring(3, 6) gives abc and appId.substring(0, 3) gives
            // abc, so the delete is refused.
            if (className.substring("APP".length(), appId.length() - "dft".length()).equals(
                    appId.substring(0, appId.length() - "APPdft".length())
            )) {
                throw new PlatformException("当前模块为默认/顶部/底部模块，不允许被删除");
            }
        }

    }
}
