/*
 * Streams the application's own log file to each WebSocket client that connects. Each session gets
 * a LogReader thread that runs tail -f on the path from the logging.file system property and sends
 * every line through LoggerUtils.colorLog. Closing a session interrupts its reader, which destroys
 * the tail process so the read loop ends, and then removes the map entry. Here the session map is
 * an instance field, unlike the static maps in the other log handlers.
 */
package edu.bratato.platform.service.websocket;

import edu.bratato.platform.utils.LoggerUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class LogTailConnectHandler extends TextWebSocketHandler {
    Logger logger = LoggerFactory.getLogger(LogTailConnectHandler.class);

    /**
     * Concurrent because the connect and close callbacks add and remove entries.
     */
    Map<WebSocketSession, Thread> sessionThread = new ConcurrentHashMap<>();

    String logFilePath;

    @PostConstruct
    public void readLog() {
        // If the property is unset this is null, and starting tail with a null argument throws an
        // exception, which run catches and logs.
        logFilePath = System.getProperty("logging.file");
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {
        // Put into the map before start, so the close callback can find the reader.
        Thread thread = new LogReader(session);
        sessionThread.put(session, thread);
        thread.start();
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, CloseStatus status) {
        sessionThread.get(session).interrupt();
        logger.info("LogTailConnectHandler thread interrupted");
        sessionThread.remove(session);
    }

    class LogReader extends Thread {
        private WebSocketSession session;
        private volatile Process p;

        public LogReader(WebSocketSession session) {
            this.session = session;
        }

        /** Interrupting also ends the tail process, so a blocked readLine returns and the thread ends. */
        @Override
        public void interrupt() {
            super.interrupt();
            if (p != null) {
                p.destroy();
            }
        }

        @Override
        public void run() {
            logger.info("LogTailConnectHandler thread start");
            logger.info("logFile = " + logFilePath);
            // Without -n, tail first prints its default number of last lines and then follows the
            // file.
            String[] args = new String[] {"tail", "-f", logFilePath};

            BufferedReader br = null;
            try {
                p = Runtime.getRuntime().exec(args);
                InputStream in = p.getInputStream();
                br = new BufferedReader(new InputStreamReader(in));
                String line;
                // Ends when tail's output closes, which happens after interrupt destroys the
                // process.
                while ((line = br.readLine()) != null) {
                    session.sendMessage(new TextMessage(LoggerUtils.colorLog(line)));
                }
            } catch (IllegalStateException e) {
                // if connection has been closed, nothing to do
            } catch (Exception e) {
                logger.error("command error: {}", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        logger.error("command error : {}", e);
                    }
                }
            }
            logger.info("LogTailConnectHandler thread end");
        }
    }
}
