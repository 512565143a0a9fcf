/*
 * Lists authorization rules from RuleService through three read-only queries. The first returns
 * all rules, optionally filtered by user oid or by condition. The second returns the conflicting
 * rules for a class, an auth item or group, and a participant. The third returns the rules the
 * service reports as invalid.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.service.modeler.RuleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "授权规则" })
@RestController
@RequestMapping("dwf/v1/auth")
public class AuthRuleCommonController {

	@Autowired
	RuleService ruleService;

	@ApiOperation("获取所有规则（可用用户名或查询条件筛选）")
	@RequestMapping(path = "rules", method = RequestMethod.GET)
	public ResponseMsg<List<AccessRule>> getAllRules(
			@ApiParam(value = "用户oid") @RequestParam(required = false) String userId,
			@ApiParam(value = "查询条件") @RequestParam(required = false) String condition) {
		// At most one filter is allowed, and sending both returns a 400 response message instead
		// of throwing. userId alone, condition alone, or neither each selects its own service
		// call.
		if (userId != null) {
			if (condition != null) {
				return new ResponseMsg<List<AccessRule>>(400, "用户oid与查询条件不能同时存在");
			}
			return new ResponseMsg<List<AccessRule>>(ruleService.getRuleByUser(userId));
		} else if (condition != null) {
			return new ResponseMsg<List<AccessRule>>(ruleService.getRulesByCondition(condition));
		} else {
			return new ResponseMsg<List<AccessRule>>(ruleService.getAllRules());
		}

	}

	@ApiOperation("获取冲突规则列表")
	@RequestMapping(path = "rules-conflict", method = RequestMethod.GET)
	public ResponseMsg<List<AccessRule>> getConflictRules(
			@ApiParam(value = "类名", required = true) @RequestParam String className,
			@ApiParam(value = "授权项/组名称", required = true) @RequestParam String authName,
			@ApiParam(value = "参与者（用户名/用户组名/角色名），角色概念实际已废除", required = true) @RequestParam String participant,
			@ApiParam(value = "属性名数组") @RequestParam(required = false) List<String> attrName) {
		// attrName is optional and reaches the service as null when absent; repeated or
		// comma-separated attrName values are bound into the list.
		return new ResponseMsg<List<AccessRule>>(
				ruleService.getConflictRules(className, authName, participant, attrName));
	}

	@ApiOperation("获取无效规则列表")
	@RequestMapping(path = "rules-invalid", method = RequestMethod.GET)
	public ResponseMsg<List<AccessRule>> getInvalidRules() {
		// Takes no parameters, so which rules count as invalid is decided entirely by RuleService.
		return new ResponseMsg<List<AccessRule>>(ruleService.getInvalidRules());
	}

}
