/*
 * Handles create, update and delete of object-level and attribute-level access rules under
 * dwf/v1/meta by delegating each call to ObjAuthService. Both rule kinds follow the same pattern.
 * Create passes the rule with a fixed false flag, and update returns the rule object the service
 * gives back. Delete turns the service's boolean into either an empty ResponseMsg or a 404
 * response. Only attribute-rule deletion takes an extra option: whether object rules that
 * reference the deleted attribute rule go too.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;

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
 * @Description 对象级别授权相关接口
 */
@Api(tags = "对象级别授权")
@RestController
@RequestMapping("dwf/v1/meta")
public class ObjAuthController {

    @Autowired
    ObjAuthService objAuthService;

    @ApiOperation("创建对象授权规则")
    @PostMapping(path = "object-rules-create")
    public ResponseMsg<ObjAccessRuleDO> createObjRule(@ApiParam(value = "对象授权规则", required = true) @RequestBody ObjAccessRuleDO objAccessRuleDO) {
        // The response carries the rule object returned by the service, not the one received in
        // the body.
        return new ResponseMsg<>(objAuthService.createObjRule(objAccessRuleDO, false));
    }

    @ApiOperation("更新对象授权规则，其中的id指定了要更新的规则")
    @PostMapping(path = "object-rules-update")
    public ResponseMsg<ObjAccessRuleDO> updateObjRule(@ApiParam(value = "对象授权规则", required = true) @RequestBody ObjAccessRuleDO objAccessRuleDO) {
        return new ResponseMsg<>(objAuthService.updateObjRule(objAccessRuleDO));
    }

    @ApiOperation("根据id删除对象授权规则")
    @PostMapping(path = "object-rules-delete/{ruleId}")
    public ResponseMsg deleteObjRuleById(@ApiParam(value = "对象授权规则", required = true) @PathVariable String ruleId) {
        // A false result does not throw. It becomes a ResponseMsg built with code 404 and a
        // failure message. A true result gives the empty success response.
        if(objAuthService.deleteObjRuleById(ruleId)){
            return new ResponseMsg();
        }
        else return new ResponseMsg(404, "删除失败");
    }

    @ApiOperation("创建属性授权规则")
    @PostMapping(path = "attribute-rules-create")
    public ResponseMsg<AttrAccessRuleDO> createAttrRule(@ApiParam(value = "属性授权规则", required = true) @RequestBody AttrAccessRuleDO attrAccessRuleDO) {
        // Mirrors object-rule creation: the body is passed with a fixed false flag, and the
        // service's returned rule is sent back.
        return new ResponseMsg<>(objAuthService.createAttrRule(attrAccessRuleDO, false));
    }

    @ApiOperation("更新属性授权规则，其中的id指定了要更新的规则")
    @PostMapping(path = "attribute-rules-update")
    public ResponseMsg<AttrAccessRuleDO> updateAttrRule(@ApiParam(value = "属性授权规则", required = true) @RequestBody AttrAccessRuleDO attrAccessRuleDO) {
        return new ResponseMsg<>(objAuthService.updateAttrRule(attrAccessRuleDO));
    }

    @ApiOperation("根据id删除属性授权规则")
    @PostMapping(path = "attribute-rules-delete/{ruleId}")
    public ResponseMsg deleteAttrRuleById(@ApiParam(value = "属性授权规则", required = true) @PathVariable String ruleId ,
                                          @ApiParam("是否级联删除引用该属性授权规则的对象授权规则") @RequestParam(required = false) Boolean cascade) {
        // cascade is an optional query parameter. When it is absent it becomes false, so by
        // default the non-cascading delete is requested. For example, a request without the
        // parameter behaves like cascade=false.
        if(cascade == null)
            cascade = false;
        // Uses the same boolean-to-404 mapping as object-rule deletion.
        if(objAuthService.deleteAttrRuleById(ruleId, cascade)){
            return new ResponseMsg();
        }
        else return new ResponseMsg(404, "删除失败");
    }
}
