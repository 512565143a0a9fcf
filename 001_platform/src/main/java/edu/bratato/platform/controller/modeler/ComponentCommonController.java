/*
 * Provides read-only endpoints over component groups and their components under
 * dwf/v1/meta/component, each delegating to ComponentService. Several take an optional
 * needV3Content flag that defaults to true. One endpoint returns the components of a fixed group
 * instead of one named by a path variable.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.ComponentDO;
import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.bo.ComponentBO;
import edu.bratato.platform.service.modeler.bo.ComponentTree;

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

@Api(tags = "组件模型元信息")
@RestController
@RequestMapping("dwf/v1/meta/component")
public class ComponentCommonController {
	@Autowired
	ComponentService componentService;

	@ApiOperation(value = "获取全部组件分组")
	@GetMapping(path = "componentGroups")
	public ResponseMsg<List<ComponentGroupDO>> getAllCompGroup() {
		return new ResponseMsg<>(componentService.getAllCompGroup());
	}

	@ApiOperation(value = "获取指定组件与组件分组")
	@GetMapping(path = "get-comp2compgroups")
	public ResponseMsg<ComponentDO> getComp2CompGroup(
			@ApiParam(value = "组件oid", required = true) @RequestParam String componentOid,
			@ApiParam(value = "组件分组oid", required = true) @RequestParam String compGroupOid) {
		// The service takes the group oid first and the component oid second, the reverse of the
		// order of the request parameters.
		ComponentDO res = componentService.getComp2CompGroup(compGroupOid, componentOid);
		// A null result becomes a PlatformException that names both oids, so this endpoint never
		// returns an empty data field.
		if (res == null)
			throw new PlatformException("不存在组件分类oid为" + compGroupOid + "，组件oid为" + componentOid + "的组件与组件分类");
		return new ResponseMsg<>(res);
	}

	@ApiOperation(value = "获取全部组件分组与所含组件（树结构）")
	@GetMapping(path = "get-tree")
	public ResponseMsg<List<ComponentTree>> getTree(
			@ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true") @RequestParam(required = false) Boolean needV3Content) {
		// The ApiParam default only documents the flag; without this check an omitted flag would
		// reach the service as null.
		if(needV3Content == null)
			needV3Content = true;
		return new ResponseMsg<>(componentService.getTree(needV3Content));
	}

	@ApiOperation(value = "获取指定组件分组下的所有组件")
	@GetMapping(path = "get-components-by-component-group/{oid}")
	public ResponseMsg<List<ComponentBO>> getComponentsByGroupId(
			@ApiParam(value = "组件分组oid", required = true) @PathVariable String oid,
            @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true") @RequestParam(required = false) Boolean needV3Content) {
        // Uses the same defaulting as getTree, so an omitted flag means v3content and basicInfo
        // are requested.
        if(needV3Content == null)
			needV3Content = true;
		return new ResponseMsg<>(componentService.getComponentsByGroupId(oid, needV3Content));
	}

	@ApiOperation(value = "获取默认分组下的所有组件")
	@GetMapping(path = "get-uncategorized-components")
	public ResponseMsg<List<ComponentBO>> getUncategorizedComponents(
			@ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true") @RequestParam(required = false) Boolean needV3Content
	) {
		if(needV3Content == null)
			needV3Content = true;
		// Reuses getComponentsByGroupId with a hard-coded group oid, so the response has the same
		// shape as the path-variable endpoint, for that one group.
		return new ResponseMsg<>(componentService.getComponentsByGroupId("7968920CE1734273A6C65A91667AB15E", needV3Content));
	}

	@ApiOperation(value = "获取指定组件所属的组件分组")
	@GetMapping(path = "get-component-group-by-component/{oid}")
	public ResponseMsg<ComponentGroupDO> getCompGroupByComponent (@ApiParam(value = "组件oid", required = true) @PathVariable String oid){
		// The component oid is passed straight through, and what happens for an unknown oid is
		// left to the service.
		return new ResponseMsg<>(componentService.getCompGroupByComponent(oid));
	}
}
