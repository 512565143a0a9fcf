/*
 * REST endpoints under dwf/v1/auth create, delete and update authorization conditions, and
 * RuleService stores them. Before creating, each condition id must be non-blank and unknown to
 * getConditionByName. Before deleting, the oid must resolve through getConditionByOid. Either
 * check throws before the service writes anything. Update goes straight to the service, with no
 * check in this class.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.RuleService;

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
import org.springframework.web.client.RestClientException;

/**
 * 控制器 - 授权条件
 */
@Api(tags = "授权条件")
@RestController
@RequestMapping(value = {"dwf/v1/auth"})
public class AuthConditionController {

    @Autowired
    RuleService ruleService;   //规则模型的操作实现在RuleService中，该类中对其进行了调用

    /**
     * 新增系列授权条件
     *
     * @param conditions 授权条件对象列表
     * @return 插入操作结果
     */
    @ApiOperation(value = "新增系列授权条件")
    @PostMapping(path = {"conditions-create"})
    public ResponseMsg<List<Condition>> createConditions(@ApiParam(value = "授权条件对象数组", required = true) @RequestBody List<Condition> conditions) {
        // Every condition is checked before createConditions runs, so a single blank or
        // already-used id rejects the whole list and nothing from the request is stored.
        for(Condition condition : conditions){
            condition.getConditionId();
            checkConditionIdLegal(condition.getConditionId());
        }
        return new ResponseMsg<>(ruleService.createConditions(conditions));
    }

    /**
     * 删除条件对象
     *
     * @param condOid 条件对象的Oid
     * @return 操作结果
     */
    @ApiOperation(value = "删除条件对象")
    @PostMapping(path = {"conditions-delete/{condOid}"})
    public ResponseMsg deleteCondition(@ApiParam(value = "授权条件对象Oid", required = true) @PathVariable String condOid) {
        // A missing oid ends the request with an exception here, so removeCondition is only
        // reached for an oid that getConditionByOid resolved.
        checkConditionExists(condOid);
        return new ResponseMsg(ruleService.removeCondition(condOid));
    }

    /**
     * 根据oid更新条件
     *
     * @param condition 授权条件对象
     * @return 更新操作结果
     */
    @ApiOperation(value = "根据oid更新条件")
    @PostMapping(path = {"conditions-update"})
    public ResponseMsg updateCondition(@ApiParam(value = "授权条件对象", required = true) @RequestBody Condition condition){
        return new ResponseMsg(ruleService.updateCondition(condition));
    }

    private void checkConditionExists(String condOid){
        if(ruleService.getConditionByOid(condOid)==null){
            throw new RestClientException("不存在Oid为"+condOid+"的授权条件");
        }
    }
    // Null, empty and whitespace-only ids, e.g. "  ", fail the first test with their own message.
    // A non-blank id fails only if getConditionByName already finds a condition stored under that
    // name.
    private void checkConditionIdLegal(String conditionId){
        if(conditionId==null||conditionId.trim().equals("")){
            throw  new RestClientException("条件名不能为空");
        }else{
            if(ruleService.getConditionByName(conditionId)!=null){
                throw new PlatformException("条件"+conditionId+"已存在");
            }
        }
    }
}
