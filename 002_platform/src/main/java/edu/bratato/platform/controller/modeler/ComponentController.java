/*
 * Maps component and component-group maintenance onto POST endpoints under dwf/v1/meta/component,
 * each turning the JSON body or oid path variable into one ComponentService call. Component
 * creation takes a list of ComponentBO and returns the list of strings the service yields. Group
 * create, group update and the component-to-group update return the ComponentGroupDO or
 * ComponentDO the service gives back. All five create and update handlers are synchronized on the
 * controller bean, so within one instance they run one at a time against each other, while the two
 * delete handlers run without that lock.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.ComponentDO;
import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.bo.ComponentBO;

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

@Api(tags = "组件模型元信息")
@RestController
@RequestMapping("dwf/v1/meta/component")
public class ComponentController {

    @Autowired
    ComponentService componentService;

    @ApiOperation(value = "创建组件")
    @PostMapping(path = "components-create")
    public synchronized ResponseMsg<List<String>> createComponents(
            @ApiParam(value = "组件模型列表", required = true)
            @RequestBody List<ComponentBO> componentBOS) {
        // The second argument is fixed at false for every call through this endpoint, so an HTTP
        // caller cannot choose it.
        return new ResponseMsg<>(componentService.createComponent(componentBOS, false));
    }

    @ApiOperation(value = "更新组件")
    @PostMapping(path = "component-update")
    public synchronized ResponseMsg updateComponent(
            @ApiParam(value = "组件模型（不允许修改className）", required = true)
            @RequestBody ComponentBO componentBO) {
        // Any result of the update is ignored. The body's className is documented as unchangeable,
        // and this handler leaves that rule to the service rather than checking it here.
        componentService.updateComponent(componentBO);
        return new ResponseMsg();
    }

    @ApiOperation(value = "删除组件")
    @PostMapping(path = "component-delete/{oid}")
    public ResponseMsg deleteComponent(
            @ApiParam(value = "组件oid", required = true)
            @PathVariable String oid) {
        // The oid comes from the path, e.g. POST dwf/v1/meta/component/component-delete/abc passes
        // "abc".
        componentService.deleteComponent(oid);
        return new ResponseMsg();
    }

    @ApiOperation(value = "创建组件分组")
    @PostMapping(path = "component-groups-create")
    public synchronized ResponseMsg<ComponentGroupDO> createCompGroup(
            @ApiParam(value = "组件分组", required = true)
            @RequestBody ComponentGroupDO compGroupDO) {
        // As with component creation, the second argument is fixed at false for HTTP callers.
        return new ResponseMsg<>(componentService.createCompGroup(compGroupDO, false));
    }

    @ApiOperation(value = "更新组件分组")
    @PostMapping(path = "component-groups-update")
    public synchronized ResponseMsg<ComponentGroupDO> updateCompGroup(
            @ApiParam(value = "组件分组", required = true)
            @RequestBody ComponentGroupDO compGroupDO) {
        return new ResponseMsg<>(componentService.updateCompGroup(compGroupDO));
    }

    @ApiOperation(value = "删除组件分组")
    @PostMapping(path = "component-groups-delete/{oid}")
    public ResponseMsg deleteCompGroup(
            @ApiParam(value = "组件分组oid", required = true)
            @PathVariable String oid) {
        componentService.deleteCompGroup(oid);
        return new ResponseMsg();
    }

    @ApiOperation(value = "更新组件与组件分组")
    @PostMapping(path = "comp2compgroup-update")
    public synchronized ResponseMsg<ComponentDO> updateComp2CompGroup(
            @ApiParam(value = "组件与组件分组（不允许修改componentOid）", required = true)
            @RequestBody ComponentDO comp2CompGroup) {
        // The componentOid in the body is documented as unchangeable, and whatever ComponentDO the
        // service returns becomes the payload.
        return new ResponseMsg<>(componentService.updateComp2CompGroup(comp2CompGroup));
    }
}
