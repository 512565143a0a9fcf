/*
 * Read-only REST endpoints over form components and their groups, each delegating to
 * FormComponentService. Every endpoint takes an optional withHidden flag and passes false to the
 * service when the client leaves it out. The tree endpoint also forwards an optional display-name
 * search unchanged.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.FormComponentDO;
import edu.bratato.platform.domain.modeler.FormComponentGroupDO;
import edu.bratato.platform.service.modeler.FormComponentService;
import edu.bratato.platform.service.modeler.bo.FormComponentTree;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "表单控件模型")
@RestController
@RequestMapping("dwf/v1/meta/form-component")
public class FormComponentCommonController {

  @Autowired
  FormComponentService formComponentService;

  @ApiOperation(value = "获取全部表单控件")
  @GetMapping(path = "form-components")
  public ResponseMsg<List<FormComponentDO>> getFormComponents(
      @ApiParam(value = "是否返回隐藏控件", defaultValue = "false")
      @RequestParam(required = false) Boolean withHidden) {
    // Boolean rather than boolean lets the parameter be absent; null becomes false before the
    // service call, as in the other endpoints.
    if (withHidden == null) {
      withHidden = false;
    }
    return new ResponseMsg<>(formComponentService.getAllFormComponents(withHidden));
  }

  @ApiOperation(value = "获取全部表单控件分组")
  @GetMapping(path = "form-component-groups")
  public ResponseMsg<List<FormComponentGroupDO>> getFormComponentGroups(
      @ApiParam(value = "是否返回隐藏分组", defaultValue = "false")
      @RequestParam(required = false) Boolean withHidden) {
    if (withHidden == null) {
      withHidden = false;
    }
    return new ResponseMsg<>(formComponentService.getAllFormComponentGroups(withHidden));
  }

  @ApiOperation(value = "获取全部控件分组与控件（树结构）")
  @GetMapping(path = "get-tree")
  public ResponseMsg<List<FormComponentTree>> getTree(@ApiParam(value = "是否返回隐藏分组和控件", defaultValue = "false")
                                                      @RequestParam(required = false) Boolean withHidden,
                                                      @ApiParam(value = "模糊搜索表单控件显示名") @RequestParam(required = false) String displayName) {
    if (withHidden == null) {
      withHidden = false;
    }
    // displayName may be null or blank; it is handed to the service as is, with no check here.
    return new ResponseMsg<>(formComponentService.getTree(withHidden, displayName));
  }

  @ApiOperation(value = "获取指定表单控件分组下的全部表单控件")
  @GetMapping(path = "get-form-components-by-group/{groupId}")
  public ResponseMsg<List<FormComponentDO>> getFormComponentsByGroupId(
      @ApiParam(value = "表单控件分组oid", required = true) @PathVariable String groupId,
      @ApiParam(value = "是否返回隐藏控件", defaultValue = "false")
      @RequestParam(required = false) Boolean withHidden) {
    if (withHidden == null) {
      withHidden = false;
    }
    // The group lookup's result is discarded. It runs before the listing, so whatever the service
    // does for an unknown groupId happens before any components are fetched.
    formComponentService.getFormComponentGroupById(groupId);
    return new ResponseMsg<>(formComponentService.getFormComponentsByGroupId(groupId, withHidden));
  }

}
