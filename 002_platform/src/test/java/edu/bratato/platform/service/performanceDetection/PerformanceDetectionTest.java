/*
 * Checks the performance statistics endpoint against live state by opening an authenticated
 * websocket first. The test waits for the socket's sock id greeting before reading statistics, so
 * the socket is counted and the online user and app channel counts can be expected to be at least
 * one. The organisation user count must equal what org/users-count reports.
 */
package edu.bratato.platform.service.performanceDetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The platform statistics, with the online sockets the service reads from the modeller on its
 * own port 9090.
 */
class PerformanceDetectionTest extends ModellerTestBase {

    @Test
    void countsIncludeTheOnlineSockets() throws Exception {
        String token = adminToken();
        BlockingQueue<String> received = open("/websocket?token=" + token);
        assertTrue(received.poll(10, TimeUnit.SECONDS).startsWith("sock id "));

        Map performance = (Map) get("performanceDetection/getPerformance", token).getBody().get("data");
        assertTrue(((Number) performance.get("orgOnlineUserNum")).intValue() >= 1);
        assertEquals(get("org/users-count", token).getBody().get("data"), performance.get("orgUserNum"));
        assertTrue(((Number) performance.get("appChannelNum")).intValue() >= 1);
    }
}
