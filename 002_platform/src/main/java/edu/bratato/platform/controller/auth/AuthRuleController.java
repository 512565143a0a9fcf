/*
 * REST endpoints under dwf/v1/auth handle access rules and delegate to RuleService. They offer
 * batch create, update, and three kinds of delete: by a (class name, authorization item) pair, by
 * one oid, and by a list of oids. The three delete methods share the name deleteRule; their
 * parameter types and distinct paths tell them apart. Each delete sets a success message on its
 * ResponseMsg, and the oid-based ones clear the data explicitly.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.RuleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 控制器 - 授权规则
 */
@Api(tags = "授权规则")
@RestController
@RequestMapping(value = {"dwf/v1/auth"})
public class AuthRuleController {

    @Autowired
    RuleService ruleService;      //规则模型的操作实现在RuleService中，该类中对其进行了调用

    /**
     * 批量添加规则
     *
     * @param rules 授权规则对象列表
     * @return 插入操作结果
     */
    @ApiOperation(value = "批量添加规则")
    @PostMapping(path = {"rules-create"})
    synchronized public ResponseMsg<List<AccessRule>> createRules(@ApiParam(value = "授权规则对象数组", required = true) @RequestBody List<AccessRule> rules) {
        // Being synchronized, concurrent calls to this method on this controller instance run one
        // at a time, and the whole list goes to createRules in a single call.
        return new ResponseMsg<>(ruleService.createRules(rules,false));
    }

    /**
     * 删除某个(类, 授权项)的所有规则
     * @param className 类英文名
     * @param authItem 授权项英文名
     * @return 删除结果
     */
    @ApiOperation(value = "删除某个(类, 授权项)的所有规则")
    @PostMapping(path = {"rules-delete"})
    public ResponseMsg deleteRule(@RequestParam String className,@RequestParam String authItem) {
        // The null check throws before anything is removed. No result from
        // removeRuleByClassNameAndAuthItem is kept, so the reply holds only the message.
        if(className==null||authItem==null){
            throw new PlatformException("className和authItem不允许为空");
        }
        ruleService.removeRuleByClassNameAndAuthItem(className,authItem);
        ResponseMsg rsp = new ResponseMsg();
        rsp.setMessage("删除成功");
        return rsp;
    }


    /**
     * 删除规则对象
     *
     * @param ruleOid 规则对象的Oid
     * @return 删除操作结果
     */
    @ApiOperation(value = "删除规则对象")
    @PostMapping(path = {"rules-delete/{ruleOid}"})
    public ResponseMsg deleteRule(@ApiParam(value = "授权规则对象Oid", required = true) @PathVariable String ruleOid) {
        // The service's own single-oid guard runs before removeRule, so removal is only attempted
        // after checkRuleExists returns.
        ruleService.checkRuleExists(ruleOid);
        ResponseMsg rsp = new ResponseMsg<>(ruleService.removeRule(ruleOid));
        rsp.setMessage("删除成功");
        // The removeRule result passed to the constructor is cleared again, so clients see only
        // the success message.
        rsp.setData(null);
        return rsp;
    }

    /**
     * 批量删除规则对象
     * @param ruleOids 规则对象的Oid
     * @return 删除操作结果
     */
    @ApiOperation(value = "批量删除规则对象")
    @PostMapping(path = {"rules-delete-batch"})
    public ResponseMsg deleteRule(@ApiParam(value = "授权规则对象Oid", required = true) @RequestBody List<String> ruleOids) {
        // Unlike the single-oid delete, unknown oids are dropped instead of rejected. For
        // ["r1","r9"] where only r1 exists, removeRules gets ["r1"] and the reply still reports
        // success. An empty input list reaches removeRules as an empty list.
        List<String> filteredOids = new ArrayList<>();
        for(String ruleOid:ruleOids){
            if(ruleService.isRuleExists(ruleOid)){
                filteredOids.add(ruleOid);
            }
        }
        ResponseMsg rsp = new ResponseMsg(ruleService.removeRules(filteredOids));
        rsp.setMessage("删除成功");
        rsp.setData(null);
        return rsp;
    }


    /**
     * 更新规则
     *
     * @param rule 授权规则类对象
     * @return 更新操作结果
     */
    @ApiOperation(value = "更新规则")
    @PostMapping(path = {"rules-update"})
    public ResponseMsg updateRule(@ApiParam(value = "授权规则对象", required = true) @RequestBody AccessRule rule){
        return new ResponseMsg<>(ruleService.updateRule(rule));
    }
}
