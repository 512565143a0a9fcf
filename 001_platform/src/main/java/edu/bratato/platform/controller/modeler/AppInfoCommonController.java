/*
 * Provides read-only endpoints for application instances under dwf/v1: listing all apps with
 * optional filters, looking one up by name or id, and streaming its logo or custom stylesheet.
 * Lookups go to AppInfoService, and only the list call also gets an environment from
 * EnvironmentBuilder.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ByteResponseUtil;
import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "应用实例")
@RestController
@RequestMapping("dwf/v1")
public class AppInfoCommonController {
	@Autowired
	EnvironmentBuilder environmentBuilder;
	@Autowired
	AppInfoService appInfoService;

	@ApiOperation(value = "获取所有应用实例信息")
	@GetMapping(path = "apps")
	public ResponseMsg<List<AppInfoDO>> getAllApps(@ApiParam("是否返回ExtConfig") @RequestParam(required = false, defaultValue = "true") Boolean withExtConfig,
												   @ApiParam("是否包含建模工具应用") @RequestParam(required = false, defaultValue = "false") Boolean withModelerApp,
												   @ApiParam("应用类型") @RequestParam(required = false) AppFormType type) {
		// These null checks repeat the annotation defaults, so a null that reaches the method
		// still means ExtConfig included and modeler apps excluded.
		if (withExtConfig == null) {
			withExtConfig = true;
		}
		if (withModelerApp == null) {
			withModelerApp = false;
		}
		// type stays null when omitted and is forwarded as null, leaving any filtering by type to
		// the service.
		return new ResponseMsg<>(
				appInfoService.listAllAppInfo(withExtConfig,
						withModelerApp,
						type,
						environmentBuilder
								.buildEnvironment())
		);
	}

	@ApiOperation(value = "根据英文名获取应用实例信息")
	@GetMapping(path = "apps/{name}")
	public ResponseMsg<AppInfoDO> getAppByName(@ApiParam(value = "应用名", required = true) @PathVariable String name) {
		// The name is the single path segment after apps/; apps/id/{id} has two segments, so an id
		// request never binds here as a name.
		return new ResponseMsg<>(appInfoService.getAppInfoByName(name));
	}

	@ApiOperation(value = "根据ID获取应用实例信息")
	@GetMapping(path = "apps/id/{id}")
	public ResponseMsg<AppInfoDO> getAppById(@ApiParam(value = "应用id", required = true) @PathVariable String id) {
		return new ResponseMsg<>(appInfoService.getById(id));
	}

	@ApiOperation(value = "获取某个应用的logo")
	@GetMapping(path = "apps/{id}/logo")
	public void getLogo(@ApiParam(value = "应用id", required = true) @PathVariable String id,
						HttpServletResponse response) {
		// The logo bytes come from the looked-up app record; if getById returned null, getLogo
		// would throw a NullPointerException before anything is written.
		AppInfoDO appInfoDO = appInfoService.getById(id);
		ByteResponseUtil.writePng(appInfoDO.getLogo(),
				response);
	}

	@ApiOperation(value = "获取某个应用的自定义样式文件")
	@GetMapping(path = "apps/{id}/css")
	public void getCssFile(@ApiParam(value = "应用id", required = true) @PathVariable String id,
								  HttpServletResponse response) {
		// Unlike getLogo, both the lookup and the writing happen inside the service, which
		// receives the raw id and the response.
		appInfoService.getCssFile(id, response);
	}
}
