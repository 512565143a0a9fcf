/*
 * Exposes REST endpoints under dwf/v1/omf/event/subscription that pass OMF event subscriptions to
 * the injected OmfEventSubscriptionManager. The create-or-update and delete calls walk the posted
 * list and forward one element per manager call. The GET call returns whatever the manager
 * reports. The controller keeps no state besides the manager reference.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.omf.subscribe.obj.OmfEventSubscriptionManager;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventSubscription;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="Omf事件订阅")
@RestController
@RequestMapping("dwf/v1/omf/event/subscription")
public class OmfEventSubscribeController {
    @Autowired
    OmfEventSubscriptionManager omfEventSubscriptionManager;

    /**
     * The body is a JSON array whose elements can mix event types. As the sample shows, an object
     * event names a className and an operation event names an operationName.
     */
    @ApiOperation(value = "订阅OMF事件")
    @PostMapping(path="/create-or-update")
    public ResponseMsg createSubscription(
        @ApiParam(value = "请求示例：\n```\n [\n" + 
                        "    {\n" + 
                        "        \"className\": \"testClass\", \n" + 
                        "        \"eventType\": \"OBJ_CREATE\", \n" + 
                        "        \"subscribers\": [{ \"subScriberType\": \"ALL_CONNECTION\" }], \n" + 
                        "        \"subscriptionId\": \"1\", \n" + 
                        "        \"instanceId\": \"ff80818170310955017032bc8425006f\" \n" + 
                        "    },\n" + 
                        "    {\n" + 
                        "        \"operationName\": \"testOpr\", \n" + 
                        "        \"eventType\": \"OPERATION_EVENT\", \n" + 
                        "        \"subscribers\": [{ \"subScriberType\": \"ALL_CONNECTION\" }], \n" + 
                        "        \"subscriptionId\": \"2\", \n" + 
                        "        \"instanceId\": \"ff80818167f1972d0167f3c8629e001f\" \n" + 
                        "    } \n" + 
                        "]\n```")@RequestBody List<OmfEventSubscription> subscriptions
        ){

        // Elements go to the manager in list order. If one call throws, forEach stops, so later
        // elements are never sent and earlier ones are not undone here. An empty array makes no
        // calls and still returns an empty ResponseMsg.
        subscriptions.stream().forEach(s -> omfEventSubscriptionManager.updateSubscription(s));
        return new ResponseMsg();
    }

    @ApiOperation(value = "删除OMF事件")
    @PostMapping(path="/delete")
    public ResponseMsg deleteSubscription(
        @RequestBody List<String> subscriptionIds
    ){
        // Ids such as ["1","2"] are deleted one call each, in order, and stop at the first failure
        // as above.
        subscriptionIds.stream().forEach(id -> omfEventSubscriptionManager.deleteSubscription(id));
        return new ResponseMsg();
    }

    @ApiOperation(value = "查看所有订阅的OMF事件")
    @GetMapping(path="/")
    public ResponseMsg<OmfEventSubscription> listSubscription(){
        // The manager's getSubscriptions result becomes the payload unchanged.
        return new ResponseMsg(omfEventSubscriptionManager.getSubscriptions());
    }
}
