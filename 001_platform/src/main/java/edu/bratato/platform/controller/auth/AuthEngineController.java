/*
 * Answers whether a class or an application may perform given authorization items or groups.
 * RuleService makes each decision, with a freshly built environment for every check. A
 * single-target request uses the class name from the path and returns one Boolean. An array
 * request reads class names from the body, splits the comma-separated authName, and returns one
 * row of Booleans per class. Before each decision, the auth name must match an item or a group,
 * and the target is looked up as an app when its name starts with APP_ and as a class otherwise.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.RuleService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

@Api(tags = { "授权判断" })
@RestController
@RequestMapping("dwf/v1/auth")
public class AuthEngineController {
	@Autowired
	RuleService ruleService;
	@Autowired
	MetaModelService metaModelService;
	@Autowired
	ObjectAccessService objectAccessService;
	@Autowired
	EnvironmentBuilder environmentBuilder;
	@Autowired
	AppInfoService appInfoService;

	@ApiOperation("判断类或应用能否进行某个授权动作")
	@RequestMapping(path = { "check-classes/{className}",
			"check-classes" }, method = RequestMethod.POST)
	public ResponseMsg canDoClassAuthItem(
			@ApiParam(value = "授权项名称，数组使用','分割", required = true) @RequestParam String authName,
			@ApiParam(value = "类名或APP_应用名") @PathVariable(required = false) String className,
			@ApiParam(value = "类名和授权项是否传输数组，true时会返回二维数组") @RequestParam(required = false, defaultValue = "false") Boolean isArray,
			@ApiParam(value = "类名或APP_应用名") @RequestBody(required = false) String[] classNames) {

		// Treats a null flag as single mode, covering the case where it arrives null despite its
		// default.
		if (isArray == null)
			isArray = false;
		if (isArray) {
			if (classNames == null || classNames.length == 0)
				throw new PlatformException("请输入类名");
			// Example: authName "read,write" with body ["A","B"] yields [[A-read, A-write],
			// [B-read, B-write]]; rows follow the body order and columns follow the split order.
			String[] authNames = authName.split(",");
			List<List<Boolean>> res = new ArrayList<List<Boolean>>();
			for (String classNameItem : classNames) {
				List<Boolean> resClass = new ArrayList<Boolean>();
				for (String authNameItem : authNames) {
					// Validation runs inside the loop, so an unknown name throws on the first
					// class and discards any rows already computed.
					if (metaModelService.getAuthItemByName(authNameItem) == null&&metaModelService.getAuthGroByName(authNameItem) == null)
						throw new PlatformException("授权项/组" + authNameItem + "不存在");
					// For APP_ targets the prefix is stripped only for the app lookup, whose
					// return value is not used; RuleService still receives the full prefixed name.
					if (classNameItem.startsWith("APP_")) {
						appInfoService
								.getAppInfoByName(classNameItem.substring("APP_".length()));
					} else {
						checkClassExists(classNameItem);
					}
					Boolean cando = ruleService.canDoClassAuthItem(
							environmentBuilder.buildEnvironment(), classNameItem, authNameItem);
					resClass.add(cando);
				}
				res.add(resClass);
			}

				return new ResponseMsg<>(res);
		} else {
			// Single mode ignores the body and requires the path variable, so the route without
			// {className} ends up here with null.
			if (className == null)
				throw new PlatformException("请输入类名");
			if (metaModelService.getAuthItemByName(authName) == null&&metaModelService.getAuthGroByName(authName) == null)
				throw new PlatformException("授权项/组" + authName + "不存在");
			if (className.startsWith("APP_")) {
				appInfoService.getAppInfoByName(className.substring("APP_".length()));
			} else {
				checkClassExists(className);
			}
			
			 return new ResponseMsg<>(
			 ruleService.canDoClassAuthItem(environmentBuilder.buildEnvironment(), className,
			 authName));
			 
		}
	}

	private void checkClassExists(String name) {
		if (metaModelService.getClassByName(name) == null) {
			throw new RestClientException("类" + name + "不存在");
		}
	}
}
