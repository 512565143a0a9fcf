/*
 * Exercises the modeller's websocket endpoints through the base class's open and connect helpers,
 * which put received text messages into a queue. A client's first message is its sock id, which
 * the tests then use to find the socket in the sock listings and to push text through the HTTP
 * send endpoints by user, by sock and by list. Further tests fire many parallel pushes at one
 * socket and check rejection of a bad token. The last two check that each of the three log streams
 * delivers lines appended to its file, and that closing a stream ends the tail process it started.
 */
package edu.bratato.platform.service.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.socket.WebSocketSession;

/**
 * A client on /websocket gets its sock id and what the push endpoints send; the log streams
 * follow the lines appended to their files.
 */
class WebSocketTest extends ModellerTestBase {

    /**
     * Posts a text/plain body with the token in Authorization and asserts HTTP 200 itself, so a
     * failing send inside an executor task surfaces when its Future is read.
     */
    void postText(String path, String text, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        headers.setContentType(MediaType.TEXT_PLAIN);
        assertEquals(200, rest.postForEntity("/dwf/v1/" + path, new HttpEntity<>(text, headers), Map.class).getStatusCodeValue());
    }

    @Test
    void socketGetsItsIdIsListedAndReceivesPushes() throws Exception {
        String token = adminToken();
        BlockingQueue<String> received = open("/websocket?token=" + token);
        String first = received.poll(10, TimeUnit.SECONDS);
        assertTrue(first.startsWith("sock id "));
        // The id is the greeting minus its fixed prefix, e.g. "sock id abc" gives abc. It is then
        // expected both in admin's sock list and as a key of the map of all socks.
        String sockId = first.substring("sock id ".length());
        assertTrue(((List) get("websocket/user/admin/socks", token).getBody().get("data")).contains(sockId));
        assertTrue(((Map) get("websocket/socks/all", token).getBody().get("data")).containsKey(sockId));

        postText("websocket/sendMsgToUser?username=admin", "to-user", token);
        // Each push is awaited before the next is sent, so the queue order matches the send order.
        assertEquals("to-user", received.poll(10, TimeUnit.SECONDS));
        postText("websocket/sendMsgToOneSock?sockId=" + sockId, "to-sock", token);
        assertEquals("to-sock", received.poll(10, TimeUnit.SECONDS));
        // sendMsgToSocks takes JSON with a socks list and msg instead of a text body, so it goes
        // through post rather than postText.
        assertEquals(200, post("websocket/sendMsgToSocks", Map.of("socks", List.of(sockId), "msg", "to-socks"), token).getStatusCodeValue());
        assertEquals("to-socks", received.poll(10, TimeUnit.SECONDS));
        // An unknown sock id is refused.
        assertEquals(500, post("websocket/sendMsgToSocks", Map.of("socks", List.of("no-such-sock"), "msg", "x"), token).getStatusCodeValue());
    }

    @Test
    void pushesFromSeveralThreadsAtOnceAllArrive() throws Exception {
        String token = adminToken();
        BlockingQueue<String> received = open("/websocket?token=" + token);
        String sockId = received.poll(10, TimeUnit.SECONDS).substring("sock id ".length());
        // 80 sends on 8 threads reach the same sock at once. Each Future.get rethrows a failed
        // assertion from postText, waiting at most 30 seconds per send.
        ExecutorService senders = Executors.newFixedThreadPool(8);
        List<Future<?>> sent = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            String text = "push " + i;
            sent.add(senders.submit(() -> postText("websocket/sendMsgToOneSock?sockId=" + sockId, text, token)));
        }
        for (Future<?> one : sent) {
            one.get(30, TimeUnit.SECONDS);
        }
        senders.shutdown();
        // Only the number of arrivals is checked, not their order, since concurrent sends can
        // arrive in any order.
        for (int i = 0; i < 80; i++) {
            assertTrue(received.poll(10, TimeUnit.SECONDS) != null, "only " + i + " of 80 pushes arrived");
        }
    }

    @Test
    void invalidTokenIsRejected() throws Exception {
        // With a bad token the socket still delivers one message, the rejection text, in place of
        // a sock id.
        BlockingQueue<String> received = open("/websocket?token=not-a-token");
        assertEquals("WebSocket Connect Rejection: Invalid Token", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void logStreamsFollowTheirFiles() throws Exception {
        // The script log's file name carries today's ISO date, and the assembly log's type is
        // random so its file is new.
        String day = LocalDate.now().toString();
        String type = "test" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Path> streams = Map.of(
                "/log-tail", Paths.get("work/log/test.log"),
                "/script-log", Paths.get("work/log/script-" + day + ".log"),
                "/assembly-log?type=" + type, Paths.get("work/deploy/log/" + type + ".log"));
        for (Map.Entry<String, Path> stream : streams.entrySet()) {
            Files.createDirectories(stream.getValue().getParent());
            // Creates the file empty if absent without truncating an existing one, so the stream
            // has a file to follow.
            Files.write(stream.getValue(), new byte[0], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            BlockingQueue<String> received = open(stream.getKey());
            // A one-second pause gives the stream time to start following the file before the
            // marker line is appended.
            Thread.sleep(1000);
            String line = "appended " + UUID.randomUUID();
            Files.write(stream.getValue(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            String got;
            // Earlier lines of the file may arrive first, so messages are skipped until one
            // contains the marker. Ten seconds of silence ends the loop with null.
            do {
                got = received.poll(10, TimeUnit.SECONDS);
            } while (got != null && !got.contains(line));
            assertTrue(got != null, stream.getKey() + " did not stream the appended line");
        }
    }

    /** A client that closes a log stream while its file is idle ends the stream's tail process. */
    @Test
    void closingALogStreamEndsItsTail() throws Exception {
        String type = "idle" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Path> streams = Map.of(
                "/log-tail", Paths.get("work/log/test.log"),
                "/script-log", Paths.get("work/log/script-" + LocalDate.now() + ".log"),
                "/assembly-log?type=" + type, Paths.get("work/deploy/log/" + type + ".log"));
        for (Map.Entry<String, Path> stream : streams.entrySet()) {
            Files.createDirectories(stream.getValue().getParent());
            // Writing a line first gives the stream something to send at once, and its arrival
            // shows the tail has started.
            Files.write(stream.getValue(), "a line\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Tail processes already following this file name form the baseline, so processes left
            // over from elsewhere do not skew the count.
            long before = tails(stream.getValue());
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocketSession session = connect(stream.getKey(), received);
            assertTrue(received.poll(10, TimeUnit.SECONDS) != null, stream.getKey() + " sent nothing");
            // Exactly one new descendant process follows the file while the stream is open.
            assertEquals(before + 1, tails(stream.getValue()), stream.getKey());
            session.close();
            // Polls up to 50 times at 200 ms, about ten seconds, for the count to drop back to the
            // baseline.
            for (int i = 0; i < 50 && tails(stream.getValue()) > before; i++) {
                Thread.sleep(200);
            }
            assertEquals(before, tails(stream.getValue()), stream.getKey() + " left its tail running");
        }
    }

    /**
     * Counts live descendant processes of this JVM whose command line ends with the file's name. A
     * process whose command line cannot be read counts as not matching.
     */
    private static long tails(Path file) {
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").endsWith(file.getFileName().toString())).count();
    }
}
