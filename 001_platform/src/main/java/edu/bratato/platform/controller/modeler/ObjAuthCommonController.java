/*
 * Serves read-only GET endpoints under dwf/v1/meta for object access rules and attribute access
 * rules, returning ObjAccessRuleDO or AttrAccessRuleDO values wrapped in ResponseMsg. Most
 * handlers pass their path variable straight to ObjAuthService. Only the role-and-class lookup
 * also calls OrgService, which turns one role oid into the list of oids returned by
 * getRecursiveParents before the rules are queried.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.org.OrgService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对象级别授权部分接口
 */
@Api(tags = "对象级别授权")
@RestController
@RequestMapping("dwf/v1/meta")
public class ObjAuthCommonController {
  
  @Autowired
  ObjAuthService objAuthService;
  /**
   * Used only by the recursive branch of getObjRulesByRoleAndClassname.
   */
  @Autowired
  OrgService orgService;
  
  @ApiOperation("根据id获取单个对象授权规则")
  @GetMapping(path = "object-rules/{ruleId}")
  public ResponseMsg<ObjAccessRuleDO> getObjRuleById(
      @ApiParam(value = "对象授权规则id", required = true)
      @PathVariable String ruleId) {
    return new ResponseMsg<>(objAuthService.getObjRuleById(ruleId));
  }
  
  @ApiOperation("根据用户(组)oid和类名获取对象授权规则")
  @GetMapping(path = "object-rules/roles/{roleOid}/classes/{className}")
  public ResponseMsg<List<ObjAccessRuleDO>> getObjRulesByRoleAndClassname(
      @ApiParam(value = "用户(组)oid", required = true)
      @PathVariable String roleOid,
      @ApiParam(value = "类名", required = true)
      @PathVariable String className,
      @ApiParam(value = "是否递归获取所属用户组规则，默认false")
      @RequestParam(required = false) Boolean isRecursive) {
    // isRecursive is an optional boxed flag, so it is null-checked before unboxing. Both null and
    // false take the single-role path.
    if (Objects.nonNull(isRecursive) && isRecursive) {
      // getRecursiveParents yields Root objects, and only their oids are kept. The multi-role
      // query therefore receives exactly those oids, in stream order, together with the class
      // name.
      List<String> groupOids = orgService.getRecursiveParents(roleOid)
          .stream().map(Root::getOid).collect(Collectors.toList());
      return new ResponseMsg<>(
          objAuthService.getObjRulesByRolesAndClassname(groupOids, className));
    } else {
      // The non-recursive path queries rules for the given roleOid alone.
      return new ResponseMsg<>(
          objAuthService.getObjRulesByRoleAndClassname(roleOid, className));
    }
  }
  
  /**
   * Returns every object rule, with no filtering or paging applied in this layer.
   */
  @ApiOperation("获取所有对象授权规则")
  @GetMapping(path = "object-rules")
  public ResponseMsg<List<ObjAccessRuleDO>> getAllObjRules() {
    return new ResponseMsg<>(objAuthService.getAllObjRules());
  }
  
  @ApiOperation("根据id获取单个属性授权规则")
  @GetMapping(path = "attribute-rules/{ruleId}")
  public ResponseMsg<AttrAccessRuleDO> getAttrRuleById(
      @ApiParam(value = "属性授权规则id", required = true)
      @PathVariable String ruleId) {
    return new ResponseMsg<>(objAuthService.getAttrRuleById(ruleId));
  }
  
  /**
   * Attribute rules can be fetched by id or by name, and both lookups return a single rule.
   */
  @ApiOperation("根据名称获取单个属性授权规则")
  @GetMapping(path = "attribute-rules/names/{name}")
  public ResponseMsg<AttrAccessRuleDO> getAttrRuleByName(
      @ApiParam(value = "属性授权规则名称", required = true)
      @PathVariable String name) {
    return new ResponseMsg<>(objAuthService.getAttrRuleByName(name));
  }
  
  @ApiOperation("获取所有属性授权规则")
  @GetMapping(path = "attribute-rules")
  public ResponseMsg<List<AttrAccessRuleDO>> getAllAttrRules(){
    return new ResponseMsg<>(objAuthService.getAllAttrRules());
  }
  
  
}
