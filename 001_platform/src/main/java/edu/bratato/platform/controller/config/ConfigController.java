/*
 * Exposes one GET endpoint under dwf/v1/config that returns the application configuration map from
 * ConfigService, wrapped in a ResponseMsg.
 */
package edu.bratato.platform.controller.config;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.config.ConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "配置信息")
@RestController
@RequestMapping("dwf/v1/config")
public class ConfigController {
	@Autowired
	ConfigService configService;

	 @ApiOperation(value = "获取所有外部配置")
	 @GetMapping(path = "configs")
	 public ResponseMsg<Map<String, String>> getAllConfigs() {
		// The map is passed into the response unchanged; this controller does no filtering or key
		// selection.
		return new ResponseMsg<>(configService.getAppConfig());
	 }
}
