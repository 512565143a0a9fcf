/*
 * Keeps a registry of authenticated WebSocket connections and pushes text to them. A connection is
 * admitted only when the token in its query string parses. It is then entered under its session id
 * in four tables, which are filled together on connect and emptied together on close, each time
 * under a lock on the handler. Incoming JSON is kept as the connection's last message, and "from
 * user script" messages are also stored per class, operation and instance so getMsgBySockId can
 * find them. Other services send raw text or a Jackson-serialised DwfWebSockMessage by sock id, by
 * username or to every connection.
 */
package edu.bratato.platform.service.websocket;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.security.TokenParser;
import edu.bratato.platform.service.omf.subscribe.obj.OmfEventSubscriptionManager;
import edu.bratato.platform.service.system.SystemLogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket服务端，这个类只处理了跟WebSocket相关业务
 * sendMessageToAllConnection方法用于向所有连接到WebSocket的客户端发消息
 */
@Component
public class WebSocketConnectHandler extends TextWebSocketHandler {

    Logger logger = LoggerFactory.getLogger(WebSocketConnectHandler.class);

    @Autowired
    TokenParser tokenParser;

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    OmfEventSubscriptionManager omfEventSubscriptionManager;

    @Autowired
    SystemLogService systemLogService;

    //每个连接对应的WebSocketSession
    Hashtable<String, WebSocketSession> idSock = new Hashtable<>();
    //每个连接对应的用户信息
    Hashtable<String, Map<String, String>> sockUser = new Hashtable<>();
    //每个连接的最新一次收到的消息
    Hashtable<String, Object> sockLastMsg = new Hashtable<>();
    //每个连接最新一次收到的某类某operation的某对象
    Hashtable<String,Map<String,Object>> sockClassOprInstance=new Hashtable<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // The token is everything after the first six characters of the query, so a URL ending in
        // "?token=abc" yields "abc"; any parameter placed before it would be read into the token.
        String token = session.getUri().getQuery().substring("token=".length());
        Map<String, String> logInfo = tokenParser.parse(token);
        // This lock pairs with the one in afterConnectionClosed, so a connection's four table
        // entries are added and removed as a unit.
        synchronized (this) {
            // A null parse means the token is rejected: the client gets a text reason and a
            // NOT_ACCEPTABLE close, and none of the tables are touched.
            if (logInfo == null) {
                try {
                    logger.info("WebSocket Connect Rejection: Invalid Token");
                    session.sendMessage(new TextMessage("WebSocket Connect Rejection: Invalid Token"));
                    session.close(CloseStatus.NOT_ACCEPTABLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            logger.info("WebSocket Connect Successfully: {} {} {}", session.getId(), session.getLocalAddress(), logInfo.get("username"));
            logInfo.put("ip", session.getRemoteAddress().getHostName());
            logInfo.put("port", session.getRemoteAddress().getPort() + "");
            logInfo.put("logTime", System.currentTimeMillis() + "");

            // The decorator lets several threads send on one session by serialising the sends; the
            // two MAX_VALUE arguments set its send-time and buffer-size limits to the largest int
            // values.
            idSock.put(session.getId(), new ConcurrentWebSocketSessionDecorator(session, Integer.MAX_VALUE, Integer.MAX_VALUE));
            sockUser.put(session.getId(), logInfo);
            sockLastMsg.put(session.getId(), "connection established at " + new Date().toString());
            sockClassOprInstance.put(session.getId(),new HashMap<>());
            // This must come after the puts above, because sendMessageToOneConnection looks the id
            // up in idSock; this first message tells the client its own sock id.
            sendMessageToOneConnection(session.getId(), "sock id " + session.getId());
            //记录登录日志
            systemLogService.onLog(LogType.LOGIN,logInfo);
        }
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            // A payload that is not JSON, or is a JSON array or scalar that fails the Map cast,
            // lands in the catch and is stored as the raw TextMessage instead.
            Map obj = (Map) JSON.parse(message.getPayload());
            if ("from user script".equals(obj.get("command"))) {
                String className=obj.get("className")==null? "":(String)obj.get("className");
                String oprName=obj.get("oprName")==null?"":(String)obj.get("oprName");
                String instanceId=obj.get("instanceId")==null?"":(String)obj.get("instanceId");
                if (className.isEmpty()||oprName.isEmpty()||instanceId.isEmpty()) {
                    logger.info(String.format("WebSocket handleTextMessage: Invalid message, className='%s', oprName='%s', instanceId='%s'.",className,oprName,instanceId));
                }else {
                    // Key example: className "Order", oprName "submit" and instanceId "42" give
                    // "Order_submit_42"; a later message with the same three values replaces the
                    // stored data.
                    sockClassOprInstance.get(session.getId()).put(className+"_"+oprName+"_"+instanceId,obj.get("data"));
                }
            }
            // Every message that parses, whatever its command, becomes the connection's last
            // message.
            sockLastMsg.put(session.getId(), obj);
        } catch (Exception e) {
            logger.info("WebSocket handleTextMessage: not a JSON structure");
            sockLastMsg.put(session.getId(), message);
        }
        System.out.println("WebSocket handleTextMessage: " + message);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        synchronized (this) {
            logger.info("WebSocket Connect Close: {} {}", session.getId(), session.getLocalAddress());

            idSock.remove(session.getId());
            sockUser.remove(session.getId());
            sockLastMsg.remove(session.getId());
            sockClassOprInstance.remove(session.getId());

            // Subscriptions are cleaned up by the same sock id that keyed the tables above.
            omfEventSubscriptionManager.deleteSubscriptionBySockId(session.getId());
            // The logout entry re-parses the token from the handshake URL the same way as on
            // connect, rather than reading the stored user info that was just removed.
            systemLogService.onLog(LogType.LOGOUT,tokenParser.parse(session.getUri().getQuery().substring("token=".length())));
        }
    }

    public List<String> getSocks() {
        List<String> socks = new ArrayList<>();
        // Keys are copied under the lock, so callers iterate a snapshot that later connects and
        // closes cannot change.
        synchronized (this) {
            for (Map.Entry<String, Map<String, String>> entry : sockUser.entrySet()) {
                socks.add(entry.getKey());
            }
        }
        return socks;
    }

    public List<String> getSocksOfUser(String userName) {
        List<String> socks = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Map<String, String>> entry : sockUser.entrySet()) {
                String sockId = entry.getKey();
                Map<String, String> userinfo = entry.getValue();
                // A null userName matches nothing and yields an empty list.
                if (userName != null && userName.equals(userinfo.get("username"))) {
                    socks.add(sockId);
                }
            }
        }
        return socks;
    }

    public void sendMessageToUser(String userName, DwfWebSockMessage msg) {
        try {
            // Include.ALWAYS writes null fields too; the setting is made on the injected
            // ObjectMapper itself, not on a copy.
            objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            String messageText = objectMapper.writeValueAsString(msg);
            this.sendMessageToUser(userName, messageText);
        } catch (JsonProcessingException e) {
            logger.error("",e);
        }
    }

    public void sendMessageToUser(String userName, String msg) {
        // This works on the snapshot from getSocksOfUser, so a user with several open connections
        // gets the message on each, and an unknown user gets nothing.
        List<String> socks = getSocksOfUser(userName);
        for(String sockId:socks) {
            this.sendMessageToOneConnection(sockId,msg);
        }
    }

    public void sendMessageToOneConnection(String sockId, DwfWebSockMessage msg) {
        try {
            objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            String messageText = objectMapper.writeValueAsString(msg);
            this.sendMessageToOneConnection(sockId,messageText);
        } catch (JsonProcessingException e) {
            logger.error("",e);
        }
    }

    public void sendMessageToOneConnection(String sockId,String msg){
        try {
            if (!checkSockIdExists(sockId)) {
                // PlatformException is not an IOException, so for an unknown or null sock id it
                // passes out of this method to the caller; only send failures are printed here.
                throw new PlatformException("不存在的sock："+sockId);
            }
            idSock.get(sockId).sendMessage(new TextMessage(msg));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMessageToAllConnection(DwfWebSockMessage msg) {
        try {
            objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            String messageText = objectMapper.writeValueAsString(msg);
            this.sendMessageToAllConnection(messageText);
        } catch (JsonProcessingException e) {
            logger.error("",e);
        }
    }

    public void sendMessageToAllConnection(String msg) {
        // Each send has its own try, so an IOException on one connection does not stop delivery to
        // the rest.
        idSock.values().forEach(sock -> {
            try {
                sock.sendMessage(new TextMessage(msg));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public Hashtable<String, Map<String, String>> getSockUser() {
        // This returns the live table, not a copy, so changes made through it alter the registry
        // itself.
        return sockUser;
    }

    public WebSocketSession getSock(String sockId) {
        return idSock.get(sockId);
    }

    /**
     * The result is the parsed Map, the raw TextMessage for non-JSON text, or the "connection
     * established" string if nothing has arrived yet; it is null for unknown ids.
     */
    public Object getLastMsg(String sockId) {
        if (!checkSockIdExists(sockId))
            return null;
        return sockLastMsg.get(sockId);
    }

    /**
     * This rebuilds the same className_oprName_instanceId key used in handleTextMessage. Any null
     * or empty part, an unknown sock, or a key never sent gives null.
     */
    public Object getMsgBySockId(String sockId,String className,String oprName,String instanceId){
        if (!checkSockIdExists(sockId))
            return null;
        if (className==null||className.isEmpty()) {
            return null;
        }
        if (oprName==null||oprName.isEmpty()) {
            return null;
        }
        if (instanceId==null||instanceId.isEmpty()) {
            return null;
        }
        Map<String,Object> map=sockClassOprInstance.get(sockId);
        if (map==null) {
            return null;
        }
        return map.get(className+"_"+oprName+"_"+instanceId);
    }

    public boolean checkSockIdExists(String sockId) {
        // Null and empty ids are rejected before the lookup because Hashtable.containsKey throws
        // on null.
        if (sockId==null||sockId.isEmpty())
            return false;
        return idSock.containsKey(sockId);
    }
}
