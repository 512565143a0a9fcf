/*
 * Serves read-only REST views of authorization groups from MetaModelService. It returns all
 * groups, one group, the items inside a group, the group-to-subgroup links, and a group's child
 * groups. Every endpoint that names a group runs checkAuthGroupExists first. A blank or unknown
 * name therefore fails with a PlatformException before the lookup whose result is returned.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "授权组" })
@RestController
@RequestMapping("dwf/v1/auth")
public class AuthGroupCommonController {

	@Autowired
	MetaModelService metaModelService;

	@ApiOperation("获取所有授权组")
	@RequestMapping(path = "groups", method = RequestMethod.GET)
	public ResponseMsg<List<AuthItemGroDO>> getAllAuthGroups() {
		return new ResponseMsg<List<AuthItemGroDO>>(metaModelService.getAllAuthGro());
	}

	@ApiOperation("查看授权组")
	@RequestMapping(path = "groups/{groupName}", method = RequestMethod.GET)
	public ResponseMsg<AuthItemGroDO> getAuthGroup(
			@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName) {
		// The group is looked up once inside the check and again here to build the response.
		checkAuthGroupExists(groupName);
		return new ResponseMsg<AuthItemGroDO>(metaModelService.getAuthGroByName(groupName));
	}

	@ApiOperation("获取授权组内授权项")
	@RequestMapping(path = "groups/{groupName}/items", method = RequestMethod.GET)
	public ResponseMsg<List<AuthorityItemDO>> getItemFromAuthGroup(
			@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName) {
		checkAuthGroupExists(groupName);
		return new ResponseMsg<List<AuthorityItemDO>>(metaModelService.getChildItemByGro(groupName));
	}

	// Returns the raw parent-child link records for all groups, while the subgroups endpoint
	// resolves the children of one named parent.
	@ApiOperation("获取所有授权组-授权子组对应关系")
	@RequestMapping(path = "group-to-subgroups", method = RequestMethod.GET)
	public ResponseMsg<List<AuthGro2GroDO>> getAllAuthGroup2Group() {
		return new ResponseMsg<List<AuthGro2GroDO>>(metaModelService.getAllAuthGro2Gro());
	}

	@ApiOperation("获取授权组内授权子组")
	@RequestMapping(path = "groups/{groupName}/subgroups", method = RequestMethod.GET)
	public ResponseMsg<List<AuthItemGroDO>> getSubgroupFromAuthGroup(
			@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName) {
		checkAuthGroupExists(groupName);
		return new ResponseMsg<List<AuthItemGroDO>>(metaModelService.getChildGroByParent(groupName));
	}

	private void checkAuthGroupExists(String groupName) {
		// Because of trim, whitespace-only names such as "  " count as blank and get this message
		// instead of the not-found one below.
		if (groupName.trim().equals("")) {
			throw new PlatformException("授权组名不能为空");
		}
		// A name counts as existing whenever the group lookup returns non-null; item names are not
		// accepted here.
		if (metaModelService.getAuthGroByName(groupName) == null) {
			throw new PlatformException("授权组" + groupName + "不存在");
		}
	}
}
