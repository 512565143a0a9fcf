/*
 * Registers four injected text handlers with the Spring WebSocket registry, so each path gets its
 * own endpoint: connection management on "websocket" and log streaming on the other three.
 */
package edu.bratato.platform.service.websocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @Autowired
    LogTailConnectHandler logTailConnectHandler;

    @Autowired
    ScriptLogHandler scriptLogHandler;

    @Autowired
    AssemblyLogHandler assemblyLogHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The "*" pattern accepts handshakes from any origin. The path strings are the ones
        // clients put in their WebSocket URLs, so renaming one changes the endpoint clients must
        // use.
        registry.addHandler(webSocketConnectHandler, "websocket").setAllowedOrigins("*");
        registry.addHandler(logTailConnectHandler, "log-tail").setAllowedOrigins("*");
        registry.addHandler(scriptLogHandler, "script-log").setAllowedOrigins("*");
        registry.addHandler(assemblyLogHandler, "assembly-log").setAllowedOrigins("*");
    }
}
