/*
 * Polls saved object queries and pushes a "query result change" message over a WebSocket
 * connection whenever a query's result changes. Callers register or replace subscriptions through
 * updateSubscription and remove them with deleteSubscription; one Timer thread handles everything
 * else. Each 500 ms tick first drops subscriptions whose connection is gone. It then counts down
 * each subscription's own interval and, when that runs out, reruns the query, adds time-series
 * data if asked, and compares a hash of the result with the last one sent. The two maps are kept
 * in step under this object's monitor; a subscription whose poll throws is removed.
 */
package edu.bratato.platform.service.omf.subscribe.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.SeriesInfo;
import edu.bratato.platform.service.omf.IotdbAccessService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.subscribe.query.model.QueryResultChangeEvent;
import edu.bratato.platform.service.omf.subscribe.query.model.QueryReusltChangeEventSubscription;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.websocket.DwfWebSockMessage;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QueryResultChangeSubscriptionManager implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(QueryResultChangeSubscriptionManager.class);

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @Autowired
    IotdbAccessService iotdbAccessService;

    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    ObjectMapper mapper;

    /**
     * Its single background thread runs every poll, so one slow query delays all the others;
     * destroy cancels it.
     */
    Timer timer = new Timer();

    /**
     * Holds the subscriptions by id; every id in it has a matching entry in states.
     */
    Map<String /* subscriptionId*/, QueryReusltChangeEventSubscription> indexedSubscriptions =
            new ConcurrentHashMap<>();

    /**
     * Holds each subscription's countdown and last result hash; a plain HashMap, so every access
     * is inside a block synchronized on this object.
     */
    Map<String /* subscriptionId*/, State> states =
            new HashMap<>();

    /**
     * The tick length in ms; each tick subtracts it from every subscription's countdown.
     */
    private static final int TIMER_RATE = 500;

    public QueryResultChangeSubscriptionManager() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holding the same monitor as updateSubscription and deleteSubscription stops the
                // maps from changing halfway through a poll.
                synchronized (QueryResultChangeSubscriptionManager.this) {
                    discardDisconnectedSubscription();

                    // 遍历副本，出错的订阅会在循环中被移除
                    for (Map.Entry<String, State> entry : new ArrayList<>(states.entrySet())) {
                        State state = entry.getValue();
                        state.periodLeftTillNextExecute -= TIMER_RATE;
                        // Countdown example with a 2000 ms interval: after a run it is 2000, and
                        // ticks take it to 1500, 1000, 500, 0, then -500, so the query reruns
                        // about every 2500 ms. A new State starts at 0, so a new subscription runs
                        // on its next tick.
                        if (state.periodLeftTillNextExecute < 0) {
                            QueryReusltChangeEventSubscription subscription =
                                    indexedSubscriptions.get(entry.getKey());
                            state.periodLeftTillNextExecute = subscription.getRefreshInterval();
                            List<Map<String, Object>> objs;
                            try {

                                // Hibernate SQL logging is raised to INFO for the query, and the
                                // old level is restored in finally even if the query throws.
                                String oldLogLevel = LoggerUtils.changeLogLevel("org.hibernate.SQL", "INFO");

                                try {
                                    objs = objectAccessService.getByCondition(Environment.ADMIN_ENV, subscription.getClassName(),
                                            subscription.getQueryObjReq().getCondition(),
                                            subscription.getQueryObjReq().getPageSize(),
                                            subscription.getQueryObjReq().getStartIndex(),
                                            subscription.getQueryObjReq().getSampleMethod());
                                } finally {
                                    LoggerUtils.changeLogLevel("org.hibernate.SQL", oldLogLevel);
                                }

                                List<SeriesInfo> seriesInfos =
                                        subscription.getQueryObjReq().getSeriesInfos();
                                // Series values are fetched only when the request lists them;
                                // getSeries is called once for each returned object map.
                                if (seriesInfos != null && !seriesInfos.isEmpty()) {
                                    objs.forEach(
                                            obj ->
                                                    iotdbAccessService.getSeries(
                                                            Environment.ADMIN_ENV, subscription.getClassName(), obj, seriesInfos));
                                }

                                // todo if the size of objs is too large, the hashCodeOfObjs will be
                                // very slow
                                long hashcode = hashCodeOfObjs(objs);

                                // A message goes out only when the hash changes.
                                // lastResultHashCode starts at 0, and an empty result also hashes
                                // to 0, so an empty first result sends nothing.
                                if (hashcode != state.lastResultHashCode) {
                                    QueryResultChangeEvent queryResultChangeEvent =
                                            new QueryResultChangeEvent();
                                    queryResultChangeEvent.setSubscriptionId(
                                            subscription.getSubscriptionId());
                                    queryResultChangeEvent.setClassName(subscription.getClassName());
                                    queryResultChangeEvent.setQueryObjReq(subscription.getQueryObjReq());
                                    queryResultChangeEvent.setNewQueryResult(objs);

                                    DwfWebSockMessage webSockMessage = new DwfWebSockMessage();
                                    webSockMessage.setCommand("query result change");
                                    webSockMessage.setEventSourceUser(Environment.ADMIN_ENV);
                                    webSockMessage.setData(queryResultChangeEvent);

                                    // 发送到订阅者
                                    webSocketConnectHandler.sendMessageToOneConnection(
                                            subscription.getConnId(), webSockMessage);

                                    state.lastResultHashCode = hashcode;
                                }
                            } catch (Exception e) {
                                // 订阅出错时直接取消这个订阅

                                try {
                                    logger.warn("Invalid QueryResultChangeSubscription, this subscription " +
                                            "has been removed : {}", mapper.writeValueAsString(subscription));

                                    logger.warn("", e);

                                    // removeSubscription is synchronized as well; this thread
                                    // already holds the monitor, so the call re-enters it and does
                                    // not block.
                                    removeSubscription(subscription.getSubscriptionId());
                                } catch (JsonProcessingException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }, 1, TIMER_RATE);
    }

    /**
     * Returns the concurrent map's live values view, so it shows later additions and removals, and
     * it takes no lock.
     */
    public Collection<QueryReusltChangeEventSubscription> getAllSubscriptions() {
        return indexedSubscriptions.values();
    }

    /**
     * Using an existing id replaces that subscription and resets its State, so the next tick runs
     * the query again and sends the result if its hash is not 0.
     */
    public synchronized void updateSubscription(QueryReusltChangeEventSubscription subscription) {
        if (Strings.isNullOrEmpty(subscription.getSubscriptionId())) {
            throw new PlatformException("subscription Id 不能为空");
        }

        if (Strings.isNullOrEmpty(subscription.getClassName())) {
            throw new PlatformException("className 不能为空");
        }

        if (Strings.isNullOrEmpty(subscription.getConnId())) {
            throw new PlatformException("conn id 不能为空");
        }

        // This repeats the @Min(1000) rule on the model, because this method can be called without
        // bean validation.
        if (subscription.getRefreshInterval() < 1000) {
            throw new PlatformException("refresh interval 不能小于1000ms");
        }

        indexedSubscriptions.put(subscription.getSubscriptionId(), subscription);

        states.put(subscription.getSubscriptionId(), new State());
    }

    public synchronized void deleteSubscription(String subscriptionId) {
        indexedSubscriptions.remove(subscriptionId);
        states.remove(subscriptionId);
    }

    /**
     * Hashes the list in order. Example: two maps hashing to 5 and 7 give 31*5+7 = 162, while the
     * reverse order gives 31*7+5 = 222.
     */
    private long hashCodeOfObjs(List<Map<String, Object>> objs) {
        long code = 0;
        for (Map<String, Object> obj : objs) {
            code = 31 * code + obj.hashCode();
        }

        return code;
    }

    /**
     * Checks against a copy so that removing entries does not disturb the loop. With no
     * subscriptions it never calls the connection handler.
     */
    private void discardDisconnectedSubscription() {
        List<QueryReusltChangeEventSubscription> subscriptions =
                new ArrayList<>(indexedSubscriptions.values());
        for (QueryReusltChangeEventSubscription subscription : subscriptions) {
            if (webSocketConnectHandler.getSock(subscription.getConnId()) == null) {
                removeSubscription(subscription.getSubscriptionId());
            }
        }
    }

    @Override
    public void destroy() {
        timer.cancel();
    }

    /**
     * Does the same as deleteSubscription; the timer thread uses it for subscriptions that are
     * disconnected or failing.
     */
    private synchronized void removeSubscription(String subscriptionId) {
        indexedSubscriptions.remove(subscriptionId);
        states.remove(subscriptionId);
    }

    /**
     * Per-subscription poll bookkeeping, read and written only under the manager's monitor.
     */
    static class State {
        int periodLeftTillNextExecute;
        long lastResultHashCode;
    }
}
