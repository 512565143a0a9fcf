/*
 * Lets HTTP callers push text to WebSocket connections and see which connections exist, handing
 * every action to WebSocketConnectHandler. A message can go to all connections of one user, to a
 * single socket id, or to each id in a list. Two GET endpoints return one user's socket ids and
 * the full socket-to-user mapping. The send endpoints return an empty ResponseMsg, so the response
 * says nothing about delivery.
 */
package edu.bratato.platform.controller.websocket;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.websocket.req.SendMsgToSocksReq;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "WebSocket")
@RestController
@RequestMapping("dwf/v1/websocket")
public class WebSocketController {

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @ApiOperation("向某个用户的所有connection发送消息")
    @PostMapping(path = "sendMsgToUser")
    public ResponseMsg sendToUser(@ApiParam(value = "用户英文名", required = true)
                                      @RequestParam String username,
                                  @ApiParam(value = "message", required = true)
                                      @RequestBody String msg) {
        webSocketConnectHandler.sendMessageToUser(username, msg);
        return new ResponseMsg<>();
    }

    @ApiOperation("向某个socket发送消息")
    @PostMapping(path = "sendMsgToOneSock")
    public ResponseMsg<?> sendToOneSock(@ApiParam(value = "Sock Id", required = true)
                                             @RequestParam String sockId,
                                         @ApiParam(value = "message", required = true)
                                             @RequestBody String msg) {
        // Targets one connection by its id; the batch endpoint repeats this same call for each id.
        webSocketConnectHandler.sendMessageToOneConnection(sockId, msg);
        return new ResponseMsg<>();
    }

    @ApiOperation("向多个sock发送消息")
    @PostMapping(path = "sendMsgToSocks")
    public ResponseMsg<?> sendMsgToSocks(@RequestBody SendMsgToSocksReq req) {
        // Ids are sent the same message one at a time in list order, so if a call throws, later
        // ids are not reached.
        for(String s : req.getSocks()) {
            webSocketConnectHandler.sendMessageToOneConnection(s, req.getMsg());
        }
        return new ResponseMsg<>();
    }


    @ApiOperation("获取某用户的socks id")
    @GetMapping(path = "user/{username}/socks")
    public ResponseMsg<List<String>> getSockOfUser(@PathVariable String username){
        // The lookup is by username only; socket ids come straight from the handler.
        return new ResponseMsg<>(webSocketConnectHandler.getSocksOfUser(username));
    }

    @ApiOperation("获取所有socks以及其对应的用户信息")
    @GetMapping(path = "socks/all")
    public ResponseMsg<?> allSocks(){
        return new ResponseMsg<>(webSocketConnectHandler.getSockUser());
    }

}
