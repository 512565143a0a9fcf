/*
 * Lets clients list, create or update, and delete query-result-change subscriptions, with each
 * operation delegated to the injected QueryResultChangeSubscriptionManager. The update and delete
 * calls walk the posted list and call the manager once per element, in order.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.omf.subscribe.query.QueryResultChangeSubscriptionManager;
import edu.bratato.platform.service.omf.subscribe.query.model.QueryReusltChangeEventSubscription;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "查询结果订阅")
@RestController
@RequestMapping("dwf/v1/omf/query-result-change/event/subscription")
public class QueryResultSubscribeController {

    @Autowired
    QueryResultChangeSubscriptionManager subscriptionManager;

    @ApiOperation(value = "获取当前所有的查询结果订阅")
    @GetMapping(path="/")
    public ResponseMsg<Collection<QueryReusltChangeEventSubscription>> getAll(){

        // The manager's collection becomes the payload without filtering.
        return new ResponseMsg(subscriptionManager.getAllSubscriptions());
    }

    @ApiOperation(value = "新增或更新QueryResultChange事件")
    @PostMapping(path = "/create-or-update")
    public ResponseMsg updateSubscription(
        @ApiParam("注意，如果connId对应的websocket connection不存在或掉线了，subscription会被自动清除") @RequestBody List<QueryReusltChangeEventSubscription> subscriptions
    ){
        // An exception on one element ends the loop, so later elements are not applied while
        // earlier ones remain. An empty list makes no calls.
        subscriptions.forEach(s -> subscriptionManager.updateSubscription(s));
        return new ResponseMsg();
    }

    @ApiOperation(value = "删除QueryResultChange事件")
    @PostMapping(path = "/delete")
    public ResponseMsg deleteSubscription(@RequestBody List<String> subscriptionIds){
        // Ids are passed exactly as sent, so a duplicate id leads to a repeated delete call for
        // it.
        subscriptionIds.forEach(id -> subscriptionManager.deleteSubscription(id));
        return new ResponseMsg();
    }
    
    
}
