/*
 * Lets a mobile client look up an application instance by its English name for login, returning
 * the AppInfoService result wrapped in a ResponseMsg.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.service.app.AppInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "身份验证" })
@RestController
@RequestMapping("dwf/v1")
public class AuthenticationCommonController {
	@Autowired
	AppInfoService appInfoService;

	@ApiOperation("移动端登陆，根据英文名获取应用实例信息")
	@RequestMapping(path = "app/app-check/{name}", method = RequestMethod.GET)
	public ResponseMsg<AppInfoDO> getAppByName(@PathVariable String name) {
		// Passes false as the second argument, unlike the one-argument lookup used by the
		// authorization check endpoint.
		return new ResponseMsg<AppInfoDO>(appInfoService.getAppInfoByName(name, false));
	}

}
