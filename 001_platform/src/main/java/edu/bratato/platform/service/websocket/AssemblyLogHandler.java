/*
 * Streams a chosen log file to a WebSocket client. readLog runs once after construction and finds
 * the base folders from properties files, falling back from the common to the modeler to the
 * server properties path depending on which can be opened. On connect, the ?type= query picks a
 * file name, and a per-session LogReader thread runs tail -f on it, sending each line through
 * LoggerUtils.colorPythonLog. The static sessionThread map ties each session to its reader, so
 * afterConnectionClosed can interrupt it, which also kills tail. A name resolving outside the
 * assembly folder falls back to codeAssembly; dwf-app and dwf-modeler map to deployPath instead.
 */
package edu.bratato.platform.service.websocket;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.LoggerUtils;
import edu.bratato.platform.utils.PropPathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
public class AssemblyLogHandler extends TextWebSocketHandler {
    Logger logger = LoggerFactory.getLogger(AssemblyLogHandler.class);
    /**
     * Static and concurrent, because connect and close callbacks write to it and the map is shared
     * by every instance of the handler.
     */
    private static Map<WebSocketSession, Thread> sessionThread = new ConcurrentHashMap<>();

    /**
     * These are static and reassigned by readLog, so the fallback chosen there also stays in place
     * for later instances.
     */
    private static String propPathCommon = PropPathUtil.propCommon;
    private static String propPathModeler = PropPathUtil.propModeler;
    /**
     * Both are filled by readLog; assemblyLogPath first holds a relative folder and is then
     * prefixed with deployPath.
     */
    String deployPath;
    String assemblyLogPath;

    @PostConstruct
    public void readLog() {
        Properties pCommon =  new Properties();
        Properties p = new Properties();
        try {
            // Opens and closes the file only to test that it can be read; if it can't, the modeler
            // properties path is used for the common settings too.
            new InputStreamReader(new FileInputStream(propPathCommon), StandardCharsets.UTF_8).close();
        }catch (Exception e){
            propPathCommon = propPathModeler;
        }
        try {
            // If the modeler file opens, the log folder is "log"; otherwise both paths switch to
            // the server properties and the folder becomes dwf_sdk/assemble/log.
            new InputStreamReader(new FileInputStream(propPathModeler), StandardCharsets.UTF_8).close();
            // idea启动，读取SDK下的日志
            assemblyLogPath = "log";
        } catch (Exception e) {
            // 脚本启动，index.js生成
            propPathCommon = propPathModeler = PropPathUtil.propServer;
            // dwf_sdk下的日志
            assemblyLogPath = "dwf_sdk/assemble/log";
        }
        try {
            InputStreamReader readerCommon = new InputStreamReader(new FileInputStream(propPathCommon), StandardCharsets.UTF_8);
            pCommon.load(readerCommon);

            InputStreamReader reader = new InputStreamReader(new FileInputStream(propPathModeler), StandardCharsets.UTF_8);
            p.load(reader);
            // Only the common properties are used here. If deployPath is absent, getProperty
            // returns null and the joined path starts with the text "null".
            deployPath = pCommon.getProperty("deployPath");
            // For example, deployPath /opt/app with folder "log" gives /opt/app/log on a system
            // whose separator is "/".
            assemblyLogPath = deployPath + File.separator + assemblyLogPath;
        } catch (Exception e) {
            // Any read or load failure surfaces as a PlatformException, so the bean fails to
            // initialise instead of running without a log folder.
            throw new PlatformException("AssemblyLogHandler初始化错误，错误信息：" + e.getMessage());
        }

    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {
        String logFileName;
        // With no URI, or with a URI that has no "?type=" or is shorter than
        // "/assembly-log?type=c" (20 characters), the default codeAssembly is used.
        if(session.getUri() == null) {
            // 未传递日志类型，采用默认值
            logFileName = "codeAssembly";
        } else {
            String uri = session.getUri().toString();
            // ws://localhost:8080/assembly-log?type=logFileName
            if(uri.isEmpty() || !uri.contains("?type=") || uri.length() < "/assembly-log?type=c".length()) {
                // 未传递日志类型，采用默认值
                logFileName = "codeAssembly";
            } else {
                // Everything after "?type=" is taken as the name, e.g.
                // "ws://host/assembly-log?type=sdkAssemble" gives "sdkAssemble".
                logFileName = uri.substring(uri.indexOf("?type=") + "?type=".length());
            }
        }
        logger.info("AssemblyLogHandler logFileName = " + logFileName);
        // For example, base /opt/app/log and type pluginCompile give
        // /opt/app/log/pluginCompile.log.
        String logFilePath = assemblyLogPath + File.separator + logFileName + ".log";
        // These two names are read from deployPath itself and skip the folder check below.
        if("dwf-app".equals(logFileName) || "dwf-modeler".equals(logFileName)){
            logFilePath = deployPath + File.separator + logFileName + ".log";
        } else if (!isInsideFolder(assemblyLogPath, logFilePath)) {
            // 日志类型超出日志目录，采用默认值
            logFilePath = assemblyLogPath + File.separator + "codeAssembly" + ".log";
        }
        // The reader is registered in the map before it starts, so the close callback can look it
        // up and stop it.
        Thread thread = new LogReader(session, logFilePath);
        sessionThread.put(session, thread);
        thread.start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so type "../x" becoming
     * /opt/app/log/../x.log resolves to /opt/app/x.log and fails the test. A trailing separator is
     * added so that a sibling folder such as /opt/app/log2 is not counted as inside /opt/app/log.
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String filePath) {
        try {
            String basePath = new File(baseFolder).getCanonicalPath();
            String targetPath = new File(filePath).getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, CloseStatus status) {
        // Interrupting ends the reader's tail process. The entry is removed so the map does not
        // keep closed sessions.
        sessionThread.get(session).interrupt();
        logger.info("AssemblyLogHandler thread interrupted");
        sessionThread.remove(session);
    }

    /**
     * Inner (non-static) thread, so it uses the handler's logger; each reader belongs to exactly
     * one session and one file.
     */
    class LogReader extends Thread {
        private WebSocketSession session;
        /**
         * Volatile because run sets it on the reader thread while interrupt, called from the close
         * callback, reads it on another thread.
         */
        private volatile Process p;
        private String logFilePath;

        public LogReader(WebSocketSession session, String logFilePath) {
            this.session = session;
            this.logFilePath = logFilePath;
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
            logger.info("AssemblyLogHandler thread start");
            logger.info("logFile = " + logFilePath);
            // A missing or non-regular file never starts tail; the client gets two explanatory
            // messages instead, and the thread ends.
            if(new File(logFilePath).isFile()) {
                // Sends the last 5000 lines and then follows appended lines; this needs a tail
                // command available to Runtime.exec.
                String[] args = new String[] {"tail", "-f", "-n", "5000", logFilePath};
                BufferedReader br = null;
                try {
                    p = Runtime.getRuntime().exec(args);
                    InputStream in = p.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // readLine blocks until tail prints more and returns null once the process
                    // ends, for example after interrupt destroys it.
                    while ((line = br.readLine()) != null) {
                        session.sendMessage(new TextMessage(LoggerUtils.colorPythonLog(line)));
                    }
                } catch (IllegalStateException e) {
                    // if connection has been closed, nothing to do
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing the reader releases the stream; the process itself is destroyed only
                    // by interrupt.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                            logger.error("command error : {}", e);
                        }
                    }
                }
            } else {
                try {
                    session.sendMessage(new TextMessage("AssemblyLogHandler 文件" + logFilePath + "不存在，可能因为尚未进行代码装配。"));
                    session.sendMessage(new TextMessage("目前支持的日志类型为：codeAssembly，sdkAssemble，pluginCompile，pluginAssemble，pluginUninstall，npm-app-web，npm-modeler-web，mvn-dwf-app，mvn-dwf-modeler，mvn-dwf-common"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logger.info("AssemblyLogHandler 文件" + logFilePath + "不存在");
            }
            logger.info("AssemblyLogHandler thread end");
        }
    }
}
