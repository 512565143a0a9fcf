package edu.bratato.platform.service.performanceDetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * M26: the platform statistics, with the online sockets the service reads from the modeller on its
 * own port 9090.
 */
class PerformanceDetectionTest extends ModellerTestBase {

    @Test
    void countsIncludeTheOnlineSockets() throws Exception {
        String token = adminToken();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketSession socket = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:9090/websocket?token=" + token).get(10, TimeUnit.SECONDS);
        assertTrue(received.poll(10, TimeUnit.SECONDS).startsWith("sock id "));

        Map performance = (Map) get("performanceDetection/getPerformance", token).getBody().get("data");
        assertTrue(((Number) performance.get("orgOnlineUserNum")).intValue() >= 1);
        assertEquals(get("org/users-count", token).getBody().get("data"), performance.get("orgUserNum"));
        assertTrue(((Number) performance.get("appChannelNum")).intValue() >= 1);
        socket.close();
    }
}
