/*
 * Mutable request bean: a list of sock ids and one message text. Fields left out of the request
 * stay null.
 */
package edu.bratato.platform.controller.websocket.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Request body for sending one text message to several socks.
 */
@ApiModel
public class SendMsgToSocksReq {

    @ApiModelProperty("Sock Id列表")
    List<String> socks;
    @ApiModelProperty("消息内容, 原样发送")
    String msg;

    public List<String> getSocks() {
        return socks;
    }

    public void setSocks(List<String> socks) {
        this.socks = socks;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
