/*
 * A plain mutable holder for one push message. A sender fills the fields through the setters, and
 * Jackson's default bean mapping reads them back through the getters. Each getter name therefore
 * sets a property name in the JSON the client receives.
 */
package edu.bratato.platform.service.websocket;

import edu.bratato.platform.service.org.bo.Environment;

/**
 * 推送给 WebSocket 客户端的消息, 由 WebSocketConnectHandler 用 Jackson 序列化为 JSON 后发送.
 * command 取 WebSockCommands 中的值; oid / instanceId / className / operationName 只在部分消息中填写, 其余为 null.
 */
public class DwfWebSockMessage {

    // 消息类型, 见 WebSockCommands
    private String command;

    // 触发事件的用户环境
    private Environment eventSourceUser;

    // 消息内容
    private Object data;

    // 订阅了具体对象时, 变更对象的 oid
    private String oid;

    private String instanceId;

    private String className;

    private String operationName;

    /**
     * Jackson turns getCommand into the JSON property command. Renaming this or any other getter
     * renames that field on the wire, and clients reading the old name would no longer find it.
     */
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Environment getEventSourceUser() {
        return eventSourceUser;
    }

    public void setEventSourceUser(Environment eventSourceUser) {
        this.eventSourceUser = eventSourceUser;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
