/*
 * Provides read-only REST endpoints over authorization items from MetaModelService: the full list,
 * and a single item looked up by name.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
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

@Api(tags = { "授权项" })
@RestController
@RequestMapping("dwf/v1/auth")
public class AuthItemCommonController {

	@Autowired
	MetaModelService metaModelService;

	@ApiOperation("获取所有授权项")
	@RequestMapping(path = "items", method = RequestMethod.GET)
	public ResponseMsg<List<AuthorityItemDO>> getAllAuthItems() {
		// The list comes straight from the service, with no filtering here.
		return new ResponseMsg<List<AuthorityItemDO>>(metaModelService.getAllAuthItem());
	}

	@ApiOperation("查看授权项")
	@RequestMapping(path = "items/{authName}", method = RequestMethod.GET)
	public ResponseMsg<AuthorityItemDO> getAuthItem(
			@ApiParam(value = "授权项名称", required = true) @PathVariable String authName) {
		// Unlike the group endpoints, no existence check comes before the lookup. Whatever
		// getAuthItemByName returns for an unknown name is wrapped as the response data, and no
		// error is raised here.
		return new ResponseMsg<AuthorityItemDO>(metaModelService.getAuthItemByName(authName));
	}

}
