/*
 * Provides read and write access to view templates under dwf/v1/meta through
 * CustomViewTemplateService: list all, fetch one by oid, batch create, update and delete. Both
 * read endpoints take an optional needV3Content flag that defaults to true, so callers get
 * v3content and basicInfo unless they ask otherwise. Batch create is synchronized on this
 * controller and returns the list of strings the service produces. Update and delete return an
 * empty ResponseMsg.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.CustomViewTemplateDO;
import edu.bratato.platform.service.modeler.CustomViewTemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "视图模板模型")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class ViewTemplateController {

    @Autowired
    CustomViewTemplateService customViewTemplateService;

    @ApiOperation("获取所有视图模板")
    @GetMapping(path = "view-templates")
    public ResponseMsg<List<CustomViewTemplateDO>> getViewTemplates(@ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true") @RequestParam(required = false) Boolean needV3Content) {
        // A missing needV3Content means true, and the value is passed straight to getAll. For
        // example, ?needV3Content=false reaches the service as false.
        if(needV3Content == null)
            needV3Content = true;
        return new ResponseMsg<>(customViewTemplateService.getAll(needV3Content));
    }

    @ApiOperation("根据oid获取视图模板")
    @GetMapping(path = "view-template/{oid}")
    public ResponseMsg<CustomViewTemplateDO> getViewTemplate(@ApiParam(value = "视图模板oid", required = true) @PathVariable String oid,
                                                             @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true") @RequestParam(required = false) Boolean needV3Content) {
        // Applies the same true default as the list endpoint, so a single fetch and a full listing
        // behave alike when the flag is omitted.
        if(needV3Content == null)
            needV3Content = true;
        // The oid and the resolved flag go to the service unchanged, and its result is wrapped as
        // is.
        return new ResponseMsg<>(customViewTemplateService.getById(oid, needV3Content));
    }

    /**
     * synchronized on this controller, so simultaneous batch creations are processed one at a
     * time, and the service's list is returned.
     */
    @ApiOperation("创建视图模板")
    @PostMapping(path = "view-templates-create")
    public synchronized ResponseMsg<List<String>> createViewTemplates(@ApiParam(value = "视图模板模型", required = true) @RequestBody List<CustomViewTemplateDO> viewTemplateDOS) {
        return new ResponseMsg<>(customViewTemplateService.createViewTemplates(viewTemplateDOS));
    }

    @ApiOperation("更新视图模板")
    @PostMapping(path = "view-template-update")
    public ResponseMsg updateViewTemplate(@ApiParam(value = "视图模板模型", required = true) @RequestBody CustomViewTemplateDO viewTemplateDO) {
        // The whole template comes from the body. Unlike delete, there is no path id, and the
        // response carries no data.
        customViewTemplateService.updateViewTemplate(viewTemplateDO);
        return new ResponseMsg();
    }

    @ApiOperation("删除视图模板")
    @PostMapping(path = "view-template-delete/{oid}")
    public ResponseMsg deleteViewTemplate(@ApiParam(value = "视图模板oid", required = true) @PathVariable String oid) {
        // Deletion is keyed by the oid path variable, and nothing about the outcome is reported
        // back beyond the empty response.
        customViewTemplateService.deleteCustomViewTemplate(oid);
        return new ResponseMsg();
    }
}
