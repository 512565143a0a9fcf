/*
 * Exposes read-only REST endpoints over the authorization conditions kept by RuleService: list
 * them all, fetch one by oid, or validate one. Each endpoint that takes an oid first runs
 * checkConditionExists. An unknown oid therefore ends in a RestClientException before the real
 * service call runs.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.service.modeler.RuleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.antlr.runtime.RecognitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

@Api(tags = { "授权条件" })
@RestController
@RequestMapping("dwf/v1/auth")
public class AuthConditionCommonController {

	@Autowired
	RuleService ruleService;

	@ApiOperation("获取所有条件")
	@RequestMapping(path = "conditions", method = RequestMethod.GET)
	public ResponseMsg<List<Condition>> getAllConditions() {
		return new ResponseMsg<List<Condition>>(ruleService.getAllConditions());
	}

	@ApiOperation("查看条件对象")
	@RequestMapping(path = "conditions/{condOid}", method = RequestMethod.GET)
	public ResponseMsg<Condition> getConditionByOid(
			@ApiParam(value = "授权条件对象Oid", required = true) @PathVariable String condOid) {
		// The condition is fetched twice, once for the existence check and once for the response.
		checkConditionExists(condOid);
		return new ResponseMsg<Condition>(ruleService.getConditionByOid(condOid));
	}

	@ApiOperation("验证条件有效性")
	@RequestMapping(path = "conditions/{condOid}/valid", method = RequestMethod.GET)
	public ResponseMsg validateCondition(
			@ApiParam(value = "授权条件对象Oid", required = true) @PathVariable String condOid)
			throws RecognitionException {
		// Validation runs only after the existence check passes, and it may throw the ANTLR
		// RecognitionException declared on this method.
		checkConditionExists(condOid);
		return new ResponseMsg(ruleService.validateCondition(condOid));
	}

	// A null lookup result counts as missing, and the error message includes the requested oid.
	private void checkConditionExists(String condOid) {
		if (ruleService.getConditionByOid(condOid) == null) {
			throw new RestClientException("不存在Oid为" + condOid + "的授权条件");
		}
	}

}
