/*
 * Shared string constants for WebSocket messages. The three OMF_OBJ_CHANGE_ variants extend
 * OMF_OBJ_CHANGE's text with create, delete or update.
 */
package edu.bratato.platform.service.websocket;

public class WebSockCommands {
    public static final String OMF_OBJ_CHANGE = "objects command";
    public static final String OPERATION_EXECUTED = "operation executed";
    public static final String QUERY_RESULT_CHANGE = "query result change";
    public static final String OMF_OBJ_CHANGE_CREATE = "objects command create";
    public static final String OMF_OBJ_CHANGE_DELETE = "objects command delete";
    public static final String OMF_OBJ_CHANGE_UPDATE = "objects command update";

    public static final String CUSTOM_SCRIPT = "from user script";
}
