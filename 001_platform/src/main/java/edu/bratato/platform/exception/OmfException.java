/*
 * A runtime exception that also collects errors. Its message names the class and object, and
 * fieldErrors holds one message per attribute, in the order each attribute was first added.
 */
package edu.bratato.platform.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务器端脚本中的校验错误: 脚本以 exception.addFieldError(属性名, 信息) 记下属性错误,
 * 脚本执行完后若有错误, 调用者拒绝本次操作.
 */
public class OmfException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> fieldErrors = new LinkedHashMap<>();

    public OmfException(String className, String oid) {
        super("类" + className + "对象" + oid + "校验失败");
    }

    /**
     * A second error for the same field replaces the earlier message but keeps that field's
     * original position in the map.
     */
    public void addFieldError(String field, String message) {
        fieldErrors.put(field, message);
    }

    public boolean hasError() {
        return !fieldErrors.isEmpty();
    }

    public Map<String, String> getFieldErrors() {
        return fieldErrors;
    }
}
