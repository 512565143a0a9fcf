/*
 * Describes one receiver of a subscription's events, where the type decides which of userName or
 * connectId the manager checks. There is no equals or hashCode, so two receivers with the same
 * fields still count as different objects.
 */
package edu.bratato.platform.service.omf.subscribe.obj.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("订阅者（message receiver)")
public class Subscriber {

    @ApiModelProperty("订阅者类型: \n\n" +
            "     ALL_CONNECTION: 为所有连接订阅此事件 \n\n" +
            "     SPECIFIC_USER: 为某个用户的所有在线设备订阅此事件 \n\n" +
            "     SPECIFIC_CONNECTION: 为某一个连接订阅此事件 \n\n")
    SubScriberType subScriberType;

    @ApiModelProperty("用户名，当subScriberType为SPECIFIC_USER时指定。在一个Subscriber中userName和connectId只能填写一个")
    String userName;

    /**
     * Any non-empty connectId binds the subscription to that socket, but the socket is only
     * checked for being live when the type is SPECIFIC_CONNECTION.
     */
    @ApiModelProperty("连接Id，当subScriberType为SPECIFIC_CONNECTION时指定。在一个Subscriber中userName和connectId只能填写一个")
    String connectId;


    /**
     * ALL_CONNECTION needs neither userName nor connectId to pass the manager's checks.
     */
    public enum SubScriberType{
        ALL_CONNECTION,
        SPECIFIC_USER,
        SPECIFIC_CONNECTION;
    }


    public SubScriberType getSubScriberType() {
        return subScriberType;
    }

    public void setSubScriberType(SubScriberType subScriberType) {
        this.subScriberType = subScriberType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getConnectId() {
        return connectId;
    }

    public void setConnectId(String connectId) {
        this.connectId = connectId;
    }
}
