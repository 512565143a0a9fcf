/*
 * Pushes data-model and operation events to WebSocket clients according to registered
 * subscriptions. It registers itself with DataModelPluginManager when Spring constructs it. Each
 * insert, update, delete or operation callback filters the manager's current subscriptions by
 * event type plus class name or operation name. It then wraps an OmfObjChangeEventResponse in a
 * DwfWebSockMessage and passes both to sendEventAccordingToSubscriptions. That method delivers by
 * subscriber type through WebSocketConnectHandler and drops user or connection subscribers that no
 * longer have a live socket, so delivery also prunes the shared subscription state.
 */
package edu.bratato.platform.service.omf.subscribe.obj;

import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventSubscription;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventType;
import edu.bratato.platform.service.omf.subscribe.obj.model.Subscriber;
import edu.bratato.platform.service.omf.subscribe.obj.model.rsp.OmfObjChangeEventResponse;
import edu.bratato.platform.service.websocket.DwfWebSockMessage;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ObjChangeEventTriggerPlugin extends ObjectChangeEventAdapter {
    @Autowired
    OmfEventSubscriptionManager subscriptionManager;

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Only the constructor-injected manager is usable here; field-injected collaborators are
     * filled in after the constructor returns, so registration must not depend on them.
     */
    @Autowired
    public ObjChangeEventTriggerPlugin(DataModelPluginManager dataModelPluginManager) {
        dataModelPluginManager.register(this);
    }

    /**
     * The simple class name serves as the plugin's identity, here "ObjChangeEventTriggerPlugin".
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Creation events have no oid filtering: every OBJ_CREATE subscription on the inserted
        // object's class receives the full object map.
        List<OmfEventSubscription> subscriptions = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OBJ_CREATE)
                .filter(s -> metaClassBO.getClassName().equals(s.getClassName()))
                .collect(Collectors.toList());
        OmfObjChangeEventResponse omfObjChangeEventResponse = new OmfObjChangeEventResponse();
        omfObjChangeEventResponse.setClassName(metaClassBO.getClassName());
        omfObjChangeEventResponse.setOmfEventType(OmfEventType.OBJ_CREATE);
        omfObjChangeEventResponse.setObj(obj);
        DwfWebSockMessage msg = new DwfWebSockMessage();
        msg.setCommand("objects command");
        msg.setEventSourceUser(environmentBuilder.buildEnvironment());
        msg.setData(omfObjChangeEventResponse);
        sendEventAccordingToSubscriptions(subscriptions, msg);
    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {
        // Subscriptions without an oid list receive every delete on the class; the class name must
        // be non-null because it is the receiver of equals.
        List<OmfEventSubscription> subscriptionsNoneOids = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OBJ_DELETE)
                .filter(s -> metaClassBO.getClassName().equals(s.getClassName()))
                .filter(s -> s.getOids() == null)
                .collect(Collectors.toList());
        // Subscriptions with an oid list match only when the list contains the deleted oid; for
        // oids ["a","b"], deleting "c" matches neither group, and an empty list never matches.
        List<OmfEventSubscription> subscriptionsWithOids = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OBJ_DELETE)
                .filter(s -> metaClassBO.getClassName().equals(s.getClassName()))
                .filter(s -> s.getOids() != null && s.getOids().contains(oid))
                .collect(Collectors.toList());
        // One response object is shared by both messages; only the envelopes differ.
        OmfObjChangeEventResponse omfObjChangeEventResponse = new OmfObjChangeEventResponse();
        omfObjChangeEventResponse.setClassName(metaClassBO.getClassName());
        omfObjChangeEventResponse.setOmfEventType(OmfEventType.OBJ_DELETE);
        omfObjChangeEventResponse.setOid(oid);
        DwfWebSockMessage msgNoneOids = new DwfWebSockMessage();
        msgNoneOids.setCommand("objects command");
        msgNoneOids.setEventSourceUser(environmentBuilder.buildEnvironment());
        msgNoneOids.setData(omfObjChangeEventResponse);
        sendEventAccordingToSubscriptions(subscriptionsNoneOids, msgNoneOids);
        // Unlike the first envelope, this one also carries the oid at message level.
        DwfWebSockMessage msgWithOids = new DwfWebSockMessage();
        msgWithOids.setCommand("objects command");
        msgWithOids.setEventSourceUser(environmentBuilder.buildEnvironment());
        msgWithOids.setData(omfObjChangeEventResponse);
        msgWithOids.setOid(oid);
        sendEventAccordingToSubscriptions(subscriptionsWithOids, msgWithOids);
    }

    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Same two-group split as deletion, but the oid is taken from the updated map's "oid"
        // entry rather than from a parameter.
        List<OmfEventSubscription> subscriptionsNoneOids = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OBJ_UPDATE)
                .filter(s -> metaClassBO.getClassName().equals(s.getClassName()))
                .filter(s -> s.getOids() == null)
                .collect(Collectors.toList());
        List<OmfEventSubscription> subscriptionsWithOids = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OBJ_UPDATE)
                .filter(s -> metaClassBO.getClassName().equals(s.getClassName()))
                .filter(s -> s.getOids() != null && s.getOids().contains(obj.get("oid")))
                .collect(Collectors.toList());
        OmfObjChangeEventResponse omfObjChangeEventResponse = new OmfObjChangeEventResponse();
        omfObjChangeEventResponse.setClassName(metaClassBO.getClassName());
        omfObjChangeEventResponse.setOmfEventType(OmfEventType.OBJ_UPDATE);
        omfObjChangeEventResponse.setObj(obj);
        DwfWebSockMessage msgNoneOids = new DwfWebSockMessage();
        msgNoneOids.setCommand("objects command");
        msgNoneOids.setEventSourceUser(environmentBuilder.buildEnvironment());
        msgNoneOids.setData(omfObjChangeEventResponse);
        sendEventAccordingToSubscriptions(subscriptionsNoneOids, msgNoneOids);
        DwfWebSockMessage msgWithOids = new DwfWebSockMessage();
        msgWithOids.setCommand("objects command");
        msgWithOids.setEventSourceUser(environmentBuilder.buildEnvironment());
        msgWithOids.setData(omfObjChangeEventResponse);
        // The cast requires the "oid" entry to be a String; any other type throws
        // ClassCastException here, after the group without oids has already been notified.
        msgWithOids.setOid((String) obj.get("oid"));
        sendEventAccordingToSubscriptions(subscriptionsWithOids, msgWithOids);
    }

    /**
     * Handles operation runs not tied to an instance: only OPERATION_EVENT subscriptions that name
     * this operation and have no instanceId match, and oprName must be non-null because it is the
     * receiver of equals.
     */
    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {
        // 判断是否满足对操作执行事件的订阅者
        List<OmfEventSubscription> subscriptions = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OPERATION_EVENT)
                .filter(s -> oprName.equals(s.getOperationName()))
                .filter(s -> s.getInstanceId() == null)
                .collect(Collectors.toList());
        OmfObjChangeEventResponse omfObjChangeEventResponse = new OmfObjChangeEventResponse();
        omfObjChangeEventResponse.setOperationName(oprName);
        omfObjChangeEventResponse.setOperationResult(oprResult);
        omfObjChangeEventResponse.setOmfEventType(OmfEventType.OPERATION_EVENT);
        DwfWebSockMessage msg = new DwfWebSockMessage();
        msg.setCommand("operation executed");
        msg.setEventSourceUser(environmentBuilder.buildEnvironment());
        msg.setData(omfObjChangeEventResponse);
        // 向满足条件的订阅者推送订阅事件
        sendEventAccordingToSubscriptions(subscriptions, msg);
    }

    /**
     * Instance-scoped counterpart: a subscription matches only when both operation name and
     * instanceId equal the arguments, and the envelope carries the instanceId; subscriptions with
     * a null instanceId are served by onExecuteOperation instead.
     */
    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {
        // 判断是否满足对操作执行事件的订阅者
        List<OmfEventSubscription> subscriptions = subscriptionManager.getSubscriptions().stream()
                .filter(s -> s.getEventType() == OmfEventType.OPERATION_EVENT)
                .filter(s -> oprName.equals(s.getOperationName()))
                .filter(s -> instanceId.equals(s.getInstanceId()))
                .collect(Collectors.toList());
        OmfObjChangeEventResponse omfObjChangeEventResponse = new OmfObjChangeEventResponse();
        omfObjChangeEventResponse.setOperationName(oprName);
        omfObjChangeEventResponse.setOperationResult(oprResult);
        omfObjChangeEventResponse.setOmfEventType(OmfEventType.OPERATION_EVENT);
        DwfWebSockMessage msg = new DwfWebSockMessage();
        msg.setCommand("operation executed");
        msg.setEventSourceUser(environmentBuilder.buildEnvironment());
        msg.setData(omfObjChangeEventResponse);
        msg.setInstanceId(instanceId);
        // 向满足条件的订阅者推送订阅事件
        sendEventAccordingToSubscriptions(subscriptions, msg);
    }

    /**
     * Delivers msg to each subscriber of each given subscription; an empty subscription list or a
     * subscription with no subscribers sends nothing.
     */
    private void sendEventAccordingToSubscriptions(List<OmfEventSubscription> subscriptions,
                                                   DwfWebSockMessage msg) {
        for(OmfEventSubscription subscription : subscriptions) {
            // Iterates a copy because removeSubscriber may be called inside the loop; removals
            // change the subscription but not this iteration.
            List<Subscriber> subscribers = new ArrayList<>(subscription.getSubscribers());
            for(Subscriber subscriber : subscribers) {
                switch (subscriber.getSubScriberType()) {
                    // Each ALL_CONNECTION subscriber triggers its own broadcast to every
                    // connection.
                    case ALL_CONNECTION:
                        webSocketConnectHandler.sendMessageToAllConnection(msg);
                        break;
                    case SPECIFIC_USER:
                        // A user with zero open sockets is removed from the subscription; this
                        // break leaves the switch, not the loop, so the next subscriber is still
                        // handled.
                        if(webSocketConnectHandler.getSocksOfUser(subscriber.getUserName()).size() == 0) {
                            subscription.removeSubscriber(subscriber);
                            break;
                        }
                        webSocketConnectHandler.sendMessageToUser(subscriber.getUserName(), msg);
                        break;
                    case SPECIFIC_CONNECTION:
                        // A connection id the handler no longer knows is removed the same way
                        // instead of receiving the message.
                        if(webSocketConnectHandler.getSock(subscriber.getConnectId()) == null) {
                            subscription.removeSubscriber(subscriber);
                            break;
                        }
                        webSocketConnectHandler.sendMessageToOneConnection(subscriber.getConnectId(), msg);
                        break;
                    // Any other subscriber type is ignored and stays subscribed.
                    default:
                        break;
                }
            }
        }
    }
}
