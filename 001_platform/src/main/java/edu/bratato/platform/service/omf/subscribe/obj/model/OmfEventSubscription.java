/*
 * Holds one subscription request: what to watch (class, operation, oids, event type) and who
 * receives it. The Swagger annotations describe it for API docs, and @NotNull only takes effect
 * where bean validation runs. OmfEventSubscriptionManager applies its own checks per event type
 * and uses subscriptionId as the key.
 */
package edu.bratato.platform.service.omf.subscribe.obj.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel("OMF对象事件的订阅请求")
public class OmfEventSubscription {

    @NotNull
    @ApiModelProperty("指定一个此订阅的唯一Id，可通过className_EventType_SockId拼接而成")
    String subscriptionId;

    @NotNull
    @ApiModelProperty("要订阅哪个类上的OMF事件")
    String className;

    @ApiModelProperty("要订阅哪个脚本的执行事件")
    String operationName;

    /**
     * Required by the manager for OPERATION_EVENT and used as the lookup key in
     * getSubscriptionByInstanceId.
     */
    @ApiModelProperty("请求订阅的前端控件的Id")
    String instanceId;

    @NotNull
    @ApiModelProperty("要订阅的事件类型")
    OmfEventType eventType;

    @ApiModelProperty("要订阅的对象的oid列表. 如果不传递此字段，则默认订阅className下的所有对象的事件；" +
            "如果传递空列表，则等同于没有订阅任何事件；对于OBJ_CREATE类型的事件，此字段传递与否均没有意义。")
    List<String> oids;

    @NotNull
    @ApiModelProperty("此事件的订阅者，应该在这个字段指定Event Message Receiver")
    List<Subscriber> subscribers;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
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

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public OmfEventType getEventType() {
        return eventType;
    }

    public void setEventType(OmfEventType eventType) {
        this.eventType = eventType;
    }

    public List<String> getOids() {
        return oids;
    }

    public void setOids(List<String> oids) {
        this.oids = oids;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
    }

    /**
     * Removal relies on the list's equals check, and Subscriber does not override equals, so only
     * the same object is removed. It throws NullPointerException if subscribers was never set. The
     * lock is this subscription, which the plain setter and getter do not take.
     */
    public synchronized void removeSubscriber(Subscriber subscriber){
        subscribers.remove(subscriber);
    }

}
