/*
 * Lets guest scripts talk over the WebSocket connection identified by socketId. sendMsg wraps a
 * payload in a DwfWebSockMessage stamped with the bound class, operation and instance. getMsg and
 * getLastMsg read stored messages back as ProxyObjects. The context fields can be rebound with
 * getWebSocketFacade, and sending first checks that the bound class and its query operation exist.
 * The collaborating services are set only by the nine-argument constructor.
 */
package edu.bratato.platform.service.omf.script;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.websocket.DwfWebSockMessage;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketFacade {
    static Logger logger = LoggerFactory.getLogger(WebSocketFacade.class);

    private WebSocketConnectHandler webSocketConnectHandler;
    private MetaModelService metaModelService;
    private OperationService operationService;
    private EnvironmentBuilder environmentBuilder;
    public String socketId;
    private String className;
    private String oprName;
    public String instanceId;
    private String userName;

    public WebSocketFacade() { }

    public WebSocketFacade(String socketId, String userName, String className, String oprName, String instanceId,
                           WebSocketConnectHandler webSocketConnectHandler, MetaModelService metaModelService,
                           OperationService operationService, EnvironmentBuilder environmentBuilder) {
        this.socketId = socketId;
        this.userName = userName;
        this.className = className;
        this.oprName = oprName;
        this.instanceId = instanceId;
        this.webSocketConnectHandler = webSocketConnectHandler;
        this.metaModelService = metaModelService;
        this.operationService = operationService;
        this.environmentBuilder = environmentBuilder;
    }

    /**
     * Mutates and returns this instance; the injected services are untouched, so later calls keep
     * using them.
     */
    public WebSocketFacade getWebSocketFacade(String socketId, String userName, String className,
                                              String oprName, String instanceId) {
        this.socketId = socketId;
        this.userName = userName;
        this.className = className;
        this.oprName = oprName;
        this.instanceId = instanceId;
        return this;
    }

    /**
     * Throws PlatformException when the class is unknown, or when the class has no query operation
     * of that name; for example, a valid class paired with an unknown operation fails on the
     * second check.
     */
    private void checkClassAndOpr(String className, String oprName) {
        if(metaModelService.getClassByName(className) == null)
            throw new PlatformException("类" + className + "不存在");
        if(operationService.getQueryOpr(className, oprName) == null)
            throw new PlatformException("类" + className + "上不存在操作" + oprName);
    }

    /**
     * Runs the existence check first, so an invalid class or operation aborts before any message
     * is built or sent.
     */
    private DwfWebSockMessage packWebSockMessage(Object msg) {
        checkClassAndOpr(className, oprName);
        DwfWebSockMessage dwfWebSockMessage = new DwfWebSockMessage();
        dwfWebSockMessage.setCommand("from user script");
        // The event source is whatever environmentBuilder reports for the current call.
        dwfWebSockMessage.setEventSourceUser(environmentBuilder.buildEnvironment());
        dwfWebSockMessage.setClassName(className);
        dwfWebSockMessage.setOperationName(oprName);
        dwfWebSockMessage.setInstanceId(instanceId);
        dwfWebSockMessage.setData(msg);
        return dwfWebSockMessage;
    }

    public void sendMsg(Object msg) {
        webSocketConnectHandler.sendMessageToOneConnection(socketId, packWebSockMessage(msg));
    }

    /**
     * Fetches the stored message matching this socket and the bound class, operation and instance;
     * returns null when there is none.
     */
    public ProxyObject getMsg() {
        Object res = webSocketConnectHandler.getMsgBySockId(socketId, className, oprName, instanceId);
        if(res == null)
            return null;
        try {
            // The generic cast is erased, so only a value that is not a Map fails here with
            // ClassCastException, which falls through to the wrapper below.
            return ProxyObject.fromMap((Map<String, Object>) res);
        } catch (Exception e) {
            // A non-map result such as the string "ok" comes back as {data: "ok"}, so scripts
            // receive an object either way.
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("data", res.toString());
            return ProxyObject.fromMap(resMap);
        }
    }

    /**
     * Same conversion as getMsg, but the lookup is keyed by socketId alone and returns the last
     * stored message.
     */
    public ProxyObject getLastMsg() {
        Object res = webSocketConnectHandler.getLastMsg(socketId);
        if(res == null)
            return null;
        try {
            return ProxyObject.fromMap((Map<String, Object>) res);
        } catch (Exception e) {
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("data", res.toString());
            return ProxyObject.fromMap(resMap);
        }
    }

    /**
     * Lets a script test whether its bound connection is still known to the handler before
     * sending.
     */
    public boolean checkSocketIdExists() {
        return webSocketConnectHandler.checkSockIdExists(socketId);
    }
}
