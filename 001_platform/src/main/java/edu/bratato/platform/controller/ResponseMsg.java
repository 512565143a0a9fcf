/*
 * Generic REST result holding a code, a success flag, a message and a data payload. The defaults
 * are 200, true and "".
 */
package edu.bratato.platform.controller;

/**
 * REST 接口的统一返回结构.
 */
public class ResponseMsg<T> {

    private int code = 200;

    private boolean success = true;

    private String message = "";

    private T data;

    public ResponseMsg() {
    }

    public ResponseMsg(T data) {
        this.data = data;
    }

    /**
     * Success is derived from the code, so new ResponseMsg(404) gives success false and new
     * ResponseMsg(200) gives true.
     */
    public ResponseMsg(int code) {
        this.code = code;
        this.success = code == 200;
    }

    public ResponseMsg(int code, T data) {
        this(code);
        this.data = data;
    }

    public ResponseMsg(int code, String message) {
        this.code = code;
        this.message = message;
        this.success = code == 200;
    }

    public ResponseMsg(int code, String message, T data) {
        this(code, message);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the code changes here; success keeps its old value. setCode(500) on a default instance
     * still reports success true until setSuccess(false) is called.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
