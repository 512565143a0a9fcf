/*
 * Checks both push channels over a real WebSocket to the test server's port. Before each test it
 * builds the class once (static flag), gets an admin token and opens a new socket whose handler
 * queues every text frame. The first frame gives the connection id after the "sock id " prefix,
 * and subscriptions name that id so the server pushes to this socket. next() waits up to ten
 * seconds for the following frame and parses it as JSON, so each test reads its pushes in arrival
 * order.
 */
package edu.bratato.platform.service.omf.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.AppTestBase;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * An object event subscription pushes an object created in the app to the subscribed socket;
 * a query-result subscription pushes when the result changes.
 */
class SubscriptionTest extends AppTestBase {

    /**
     * The nanoTime suffix keeps the class name distinct across runs against the same database.
     */
    static final String CLASS = "Sub" + Long.toString(System.nanoTime() % 100000000L, 36);

    static boolean modelled;

    @LocalServerPort
    int port;

    @Autowired
    MetaModelService meta;

    @Autowired
    ObjectMapper json;

    String token;

    /**
     * Filled by the socket handler's thread and polled by the test thread; a blocking queue makes
     * that handoff wait for frames as they arrive.
     */
    BlockingQueue<String> received = new LinkedBlockingQueue<>();

    String sockId;

    @BeforeEach
    void classAndSocket() throws Exception {
        if (!modelled) {
            if (meta.getMetaAttributeEn("a8level") == null) {
                meta.addAttributes(List.of(json.convertValue(Map.of("attributeName", "a8level", "valueType", "Integer", "valueLength", 9),
                        MetaAttributeDO.class)), false);
            }
            meta.addClassesAndTransform(List.of(json.convertValue(Map.of("className", CLASS, "displayName", CLASS, "zoneName", "cus",
                    "classType", "PersistentClass", "classCategory", "ItemClass", "parentClass", "IdItem"), MetaClassDO.class)), false, false);
            meta.bindAttributesToClassAndTransform(CLASS, List.of(json.convertValue(Map.of("attributeName", "a8level"), MetaAttributeDO.class)));
            modelled = true;
        }
        token = adminToken();
        // get blocks until the handshake completes and throws if it takes longer than ten seconds.
        new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/websocket?token=" + token).get(10, TimeUnit.SECONDS);
        // If no frame arrives within ten seconds, poll returns null and substring throws, so the
        // setup fails.
        sockId = received.poll(10, TimeUnit.SECONDS).substring("sock id ".length());
    }

    Map next() throws Exception {
        return json.readValue(received.poll(10, TimeUnit.SECONDS), Map.class);
    }

    @Test
    void createdObjectIsPushedToTheSubscribedSocket() throws Exception {
        String id = UUID.randomUUID().toString();
        // Asks for OBJ_CREATE events on the class to be sent to this socket alone, under a random
        // subscription id.
        assertEquals(200, post("omf/event/subscription/create-or-update", List.of(Map.of("subscriptionId", id, "className", CLASS,
                "eventType", "OBJ_CREATE", "subscribers", List.of(Map.of("subScriberType", "SPECIFIC_CONNECTION", "connectId", sockId)))),
                token).getStatusCodeValue());
        post("omf/entities/" + CLASS + "/objects-create", List.of(Map.of("a8level", 3)), token);
        // The object created just above should be the first push on this new socket.
        Map msg = next();
        assertEquals("objects command", msg.get("command"));
        Map data = (Map) msg.get("data");
        assertEquals(CLASS, data.get("className"));
        assertEquals(3, ((Map) data.get("obj")).get("a8level"));
        // Removes the subscription by the same id.
        post("omf/event/subscription/delete", List.of(id), token);
    }

    @Test
    void changedQueryResultIsPushed() throws Exception {
        // A level from nanoTime makes it likely that the new object is the only match, which the
        // size check below relies on.
        int level = (int) (System.nanoTime() % 100000);
        assertEquals(200, post("omf/query-result-change/event/subscription/create-or-update", List.of(Map.of(
                "subscriptionId", UUID.randomUUID().toString(), "className", CLASS, "connId", sockId, "refreshInterval", 1000,
                "queryObjReq", Map.of("condition", "and obj.a8level = " + level))), token).getStatusCodeValue());
        post("omf/entities/" + CLASS + "/objects-create", List.of(Map.of("a8level", level)), token);
        Map msg = next();
        assertEquals("query result change", msg.get("command"));
        List result = (List) ((Map) msg.get("data")).get("newQueryResult");
        // The pushed result holds the full new query result, here the one object just created.
        assertEquals(1, result.size());
        assertEquals(level, ((Map) result.get(0)).get("a8level"));
    }

    @Test
    void incompleteSubscriptionsAreRefused() {
        // Refused because "no-sock" names no open connection.
        assertTrue(post("omf/event/subscription/create-or-update", List.of(Map.of("subscriptionId", "x", "className", CLASS,
                "eventType", "OBJ_CREATE", "subscribers", List.of(Map.of("subScriberType", "SPECIFIC_CONNECTION", "connectId", "no-sock")))),
                token).getStatusCode().isError());
        // Refused because this request has no queryObjReq; isError accepts any 4xx or 5xx status.
        assertTrue(post("omf/query-result-change/event/subscription/create-or-update", List.of(Map.of(
                "subscriptionId", "y", "className", CLASS, "connId", sockId, "refreshInterval", 500)), token).getStatusCode().isError());
    }
}
