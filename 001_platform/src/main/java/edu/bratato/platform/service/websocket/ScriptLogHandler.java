/*
 * Streams the current day's script log to WebSocket clients. readLog chooses readable properties
 * files (common, then modeler, else the server path) and reads the log folder and file prefix: it
 * prefers the common file's logHome and scriptLogPrefix and falls back to the modeler file's
 * logHome and logFilePrefix. On connect, the file name is built from that prefix and today's date,
 * and a LogReader thread runs tail -f -n 20 on it, passing each line and ".ScriptExecuterService"
 * to LoggerUtils.colorLog. Closing the session interrupts the reader, which kills tail, and
 * removes its map entry.
 */
package edu.bratato.platform.service.websocket;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.omf.ScriptExecuterService;
import edu.bratato.platform.utils.LoggerUtils;
import edu.bratato.platform.utils.PropPathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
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
public class ScriptLogHandler extends TextWebSocketHandler {
    Logger logger = LoggerFactory.getLogger(ScriptLogHandler.class);
    /**
     * Uses ScriptExecuterService's logger name, so connect and close events go wherever that
     * logger is configured to write.
     */
    Logger loggerScript = LoggerFactory.getLogger(ScriptExecuterService.class);

    private static Map<WebSocketSession, Thread> sessionThread = new ConcurrentHashMap<>();

    private static String propPathCommon = PropPathUtil.propCommon;
    private static String propPathModeler = PropPathUtil.propModeler;
    /**
     * logFilePath is rebuilt on every connect and read by the reader thread when its run begins.
     */
    String logPath, logFilePrefix, logFilePath;

    @PostConstruct
    public void readLog() {
        Properties pCommon =  new Properties();
        Properties p = new Properties();
        // idea远程启动使用的配置文件
        try {
            // Opens the file only to test that it is readable; otherwise the modeler path serves
            // for the common settings too.
            new InputStreamReader(new FileInputStream(propPathCommon), StandardCharsets.UTF_8).close();
        }catch (Exception e){
            propPathCommon = propPathModeler;
        }
        try {
            // When the modeler file can't be opened either, both paths switch to the server
            // properties file.
            new InputStreamReader(new FileInputStream(propPathModeler), StandardCharsets.UTF_8).close();
        } catch (Exception e) {
            // 脚本启动使用的配置文件 index.js生成
            propPathCommon = propPathModeler = PropPathUtil.propServer;
        }
        try {
            InputStreamReader readerCommon = new InputStreamReader(new FileInputStream(propPathCommon), StandardCharsets.UTF_8);
            pCommon.load(readerCommon);

            InputStreamReader reader = new InputStreamReader(new FileInputStream(propPathModeler), StandardCharsets.UTF_8);
            p.load(reader);
            // The common file wins; the modeler file is consulted only for a key that getProperty
            // returned as null.
            logPath = pCommon.getProperty("logHome");
            logFilePrefix = pCommon.getProperty("scriptLogPrefix");
            if(logPath == null){
             logPath = p.getProperty("logHome");
            }
            if(logFilePrefix == null){
                logFilePrefix = p.getProperty("logFilePrefix");
            }
        } catch (Exception e) {
            // Failing here aborts bean initialisation instead of leaving the log path unset.
            throw new PlatformException("ScriptLogHandler初始化错误，错误信息：" + e.getMessage());
        }
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {
        loggerScript.info("ScriptLogHandler ConnectionEstablished");
        // The date is taken at connect time, so the path has the form
        // logHome/prefix-yyyy-MM-dd.log, and a reader keeps following that day's file even after
        // the date changes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(new Date());
        logFilePath = logPath + File.separator + logFilePrefix + "-" + date + ".log";
        Thread thread = new LogReader(session);
        sessionThread.put(session, thread);
        // Registered before starting, so the close callback can find and interrupt it.
        thread.start();
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, CloseStatus status) {
        sessionThread.get(session).interrupt();
        logger.info("ScriptLogHandler thread interrupted");
        loggerScript.info("ScriptLogHandler ConnectionClosed");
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
            logger.info("ScriptLogHandler thread start");
            logger.info("logPath = " + logPath);
            logger.info("logFile = " + logFilePath);
            // Sends only the last 20 lines and then follows new output.
            String[] args = new String[] {"tail", "-f", "-n", "20",  logFilePath};
            BufferedReader br = null;
            try {
                p = Runtime.getRuntime().exec(args);
                InputStream in = p.getInputStream();
                br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    // The second argument is passed to LoggerUtils.colorLog along with each line.
                    session.sendMessage(new TextMessage(LoggerUtils.colorLog(line, ".ScriptExecuterService")));
                }
            } catch (IllegalStateException e) {
                // if connection has been closed, nothing to do
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        logger.error("command error : {}", e);
                    }
                }
            }
            logger.info("ScriptLogHandler thread end");
        }
    }
}
