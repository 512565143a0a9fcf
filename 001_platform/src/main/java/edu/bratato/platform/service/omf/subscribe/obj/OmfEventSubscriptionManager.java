/*
 * Keeps an in-memory registry of event subscriptions keyed by subscription id and ties each one to
 * the WebSocket connections its subscribers name. updateSubscription checks a request, rebinds it
 * to sockets and then stores it, so a request that fails a check changes neither map. The two
 * Hashtables are shared state: index holds the subscriptions and sockSubscriptions maps each
 * socket to subscription ids. Reads through getSubscriptions first ask the connection handler for
 * the live sockets and prune subscriptions bound to sockets that have gone.
 */
package edu.bratato.platform.service.omf.subscribe.obj;

import com.google.common.base.Strings;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventSubscription;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventType;
import edu.bratato.platform.service.omf.subscribe.obj.model.Subscriber;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OmfEventSubscriptionManager {

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @Autowired
    OrgService orgService;

    /**
     * Subscription id to subscription; storing a request under an existing id replaces the earlier
     * one.
     */
    Map<String, OmfEventSubscription> index = new Hashtable<>();
    /**
     * Socket id to the ids of subscriptions bound to it. An id can appear twice if two of its
     * subscribers carry the same connectId.
     */
    Map<String, List<String>> sockSubscriptions = new Hashtable<>();

    /**
     * The result is a view of the index values taken after pruning, so later changes to the index
     * show through it.
     */
    public Collection<OmfEventSubscription> getSubscriptions() {
        deleteRedundantSubscriptions();
        return index.values();
    }

    /**
     * Checks run in order and the first failure throws PlatformException. OPERATION_EVENT needs
     * operationName and instanceId but no className, while every other type needs className.
     */
    public void updateSubscription(OmfEventSubscription subscription){
        //检查
        if(Strings.isNullOrEmpty(subscription.getSubscriptionId())){
            throw new PlatformException("必须指定subscription id");
        }
        if(subscription.getEventType() ==null){
            throw new PlatformException("必须指定type");
        }
        if(subscription.getSubscribers() ==null ||subscription.getSubscribers().isEmpty()){
            throw new PlatformException("必须指定subscribers");
        }
        if(OmfEventType.OPERATION_EVENT.equals(subscription.getEventType())){
            if(Strings.isNullOrEmpty(subscription.getOperationName())){
                throw new PlatformException("type为OPERATION_EVENT时必须指定operationName");
            }
            if(Strings.isNullOrEmpty(subscription.getInstanceId())){
                throw new PlatformException("type为OPERATION_EVENT时必须指定instanceId");
            }
        }
        else {
            if(Strings.isNullOrEmpty(subscription.getClassName())){
                throw new PlatformException("type为OBJ_XXX时必须指定className");
            }
        }
        // Subscriber checks come before the socket binding, so a rejected request leaves both maps
        // as they were.
        checkSubscriberExists(subscription);
        updateSockSubscription(subscription);
        //存储
        index.put(subscription.getSubscriptionId(), subscription);
    }

    /**
     * ALL_CONNECTION subscribers pass with no further check; SPECIFIC_USER needs a user the org
     * service finds, and SPECIFIC_CONNECTION needs a connectId the handler lists as live.
     */
    private void checkSubscriberExists(OmfEventSubscription subscription){
        for(Subscriber each: subscription.getSubscribers()){
            if(each.getSubScriberType()==null){
                throw new PlatformException("必须指定订阅者类型");
            }
            if(Subscriber.SubScriberType.SPECIFIC_USER.equals(each.getSubScriberType())){
                if(each.getUserName() ==null ||each.getUserName().isEmpty()){
                    throw new PlatformException("订阅类型为SPECIFIC_USER时必须指定userName");
                }
                if(orgService.getUserByName(each.getUserName()) == null){
                    throw new PlatformException("不存在用户: " + each.getUserName());
                }
            }
            else if(Subscriber.SubScriberType.SPECIFIC_CONNECTION.equals(each.getSubScriberType())){
                if(each.getConnectId() ==null ||each.getConnectId().isEmpty()){
                    throw new PlatformException("订阅类型为SPECIFIC_CONNECTION时必须指定connectId");
                }
                if(! webSocketConnectHandler.getSocks().contains(each.getConnectId())){
                    throw new PlatformException("不存在sockId: " + each.getConnectId());
                }
            }
        }
    }

    /**
     * Unbinding the id from every socket first means an update drops its old sockets. For example,
     * "s1" moved from socket A to socket B leaves A with an empty list, whose key stays, and gives
     * B the entry "s1".
     */
    private void updateSockSubscription(OmfEventSubscription subscription){
        String subscriptionId = subscription.getSubscriptionId();
        for(List<String> ids: sockSubscriptions.values()){
            ids.removeIf(subscriptionId::equals);
        }
        for(Subscriber each: subscription.getSubscribers()){
            // Binding goes by connectId alone, whatever the subscriber type, so a SPECIFIC_USER or
            // ALL_CONNECTION subscriber that carries a connectId is bound as well.
            if(each.getConnectId() != null && !each.getConnectId().isEmpty()){
                sockSubscriptions.computeIfAbsent(each.getConnectId(), k -> new ArrayList<>());
                sockSubscriptions.get(each.getConnectId()).add(subscriptionId);
            }
        }
    }

    // Drops subscriptions bound to sockets that are no longer connected
    private void deleteRedundantSubscriptions(){
        List<String> sockIds = webSocketConnectHandler.getSocks();
        // Dead socket keys are collected and removed after the loop, because removing them while
        // iterating the Hashtable entry set would throw ConcurrentModificationException.
        List<String> removeSockIds = new ArrayList<>();
        for(Map.Entry<String, List<String>> entry: sockSubscriptions.entrySet()){
            if(! sockIds.contains(entry.getKey())){
                List<String> subscriptionids = entry.getValue();
                if(subscriptionids != null){
                    for(String eachSubscriptionId: entry.getValue()){
                        // This removes the subscription from the index even if another of its
                        // subscribers is bound to a socket that is still live.
                        deleteSubscription(eachSubscriptionId);
                    }
                }
                removeSockIds.add(entry.getKey());
            }
        }
        for(String each: removeSockIds){
            deleteSockSubscription(each);
        }
    }

    /**
     * Only the index entry is removed; the id can stay in socket lists, and deleting it again
     * later does nothing.
     */
    public void deleteSubscription(String subscriptionId){
        if(subscriptionId == null){
            return;
        }
        index.remove(subscriptionId);
    }

    /**
     * Only the socket's id list is dropped; the subscriptions stay in the index.
     */
    public void deleteSockSubscription(String sockId){
        if(sockId == null){
            return;
        }
        sockSubscriptions.remove(sockId);
    }

    public void deleteSubscriptionBySockId(String sockId){
        // sockId must not be null, since Hashtable.get throws NullPointerException on a null key;
        // an unknown socket just reaches deleteSockSubscription.
        List<String> subIds = sockSubscriptions.get(sockId);
        if(subIds!= null){
            for(String eachSubscriptionId: subIds){
                deleteSubscription(eachSubscriptionId);
            }
        }
        deleteSockSubscription(sockId);
    }

    /**
     * A linear scan that returns the first match in Hashtable iteration order, so when several
     * subscriptions share an instanceId, which one comes back is not fixed.
     */
    public OmfEventSubscription getSubscriptionByInstanceId(String instanceId){
        if(instanceId == null || instanceId.isEmpty()){
            return null;
        }
        Collection<OmfEventSubscription> subscriptions = index.values();
        for(OmfEventSubscription each: subscriptions){
            if(each.getInstanceId()!=null && each.getInstanceId().equals(instanceId)){
                return each;
            }
        }
        return null;
    }

}
