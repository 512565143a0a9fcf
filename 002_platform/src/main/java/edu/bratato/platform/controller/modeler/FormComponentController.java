/*
 * Offers POST endpoints under dwf/v1/meta/form-component for creating, updating and deleting form
 * components and their groups. Each endpoint hands the body or oid path variable to
 * FormComponentService and returns that service's result inside a ResponseMsg. Creation accepts
 * lists and returns a list of strings, update takes a single object, and deletion takes an oid.
 * Create and update handlers are synchronized on this controller bean, so they run one at a time
 * against each other within the instance, while deletes skip the lock.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.FormComponentDO;
import edu.bratato.platform.domain.modeler.FormComponentGroupDO;
import edu.bratato.platform.service.modeler.FormComponentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "表单控件模型")
@RestController
@RequestMapping("dwf/v1/meta/form-component")
public class FormComponentController {

    @Autowired
    FormComponentService formComponentService;

    @ApiOperation(value = "创建表单控件")
    @PostMapping(path = "form-component-create")
    public synchronized ResponseMsg<List<String>> createFormComponents(@ApiParam(value = "表单控件列表", required = true) @RequestBody List<FormComponentDO> formComponentDOS) {
        // The whole list goes to the service in one call, with no extra flag argument.
        return new ResponseMsg<>(formComponentService.createFormComponent(formComponentDOS));
    }

    @ApiOperation(value = "更新表单控件")
    @PostMapping(path = "form-component-update")
    public synchronized ResponseMsg updateFormComponent(@ApiParam(value = "表单控件", required = true) @RequestBody FormComponentDO formComponentDO) {
        // The declared return type is a raw ResponseMsg, but the service's result is still wrapped
        // and sent as the payload.
        return new ResponseMsg<>(formComponentService.updateFormComponent(formComponentDO));
    }

    @ApiOperation(value = "删除表单控件")
    @PostMapping(path = "form-component-delete/{oid}")
    public ResponseMsg deleteFormComponent(@ApiParam(value = "表单控件oid", required = true) @PathVariable String oid) {
        // For example, form-component-delete/abc hands "abc" to the service, whose return value
        // becomes the payload.
        return new ResponseMsg<>(formComponentService.deleteFormComponent(oid));
    }

    @ApiOperation(value = "创建表单控件分组")
    @PostMapping(path = "form-component-group-create")
    public synchronized ResponseMsg<List<String>> createFormComponentGroups(@ApiParam(value = "表单控件分组列表", required = true) @RequestBody List<FormComponentGroupDO> formComponentGroupDOS) {
        // Groups are created as a batch in one service call, and the list of strings the service
        // returns is sent back as-is.
        return new ResponseMsg<>(formComponentService.createFormComponentGroups(formComponentGroupDOS));
    }

    @ApiOperation(value = "更新表单控件分组")
    @PostMapping(path = "form-component-group-update")
    public synchronized ResponseMsg updateFormComponentGroup(@ApiParam(value = "表单控件分组", required = true) @RequestBody FormComponentGroupDO formComponentGroupDO) {
        return new ResponseMsg<>(formComponentService.updateFormComponentGroup(formComponentGroupDO));
    }

    @ApiOperation(value = "删除表单控件分组")
    @PostMapping(path = "form-component-group-delete/{oid}")
    public ResponseMsg deleteFormComponentGroup(@ApiParam(value = "表单控件分组oid", required = true) @PathVariable String oid) {
        // Group deletion mirrors component deletion, passing the oid from the path and returning
        // the service's result.
        return new ResponseMsg<>(formComponentService.deleteFormComponentGroup(oid));
    }

}
