/*
 * Unchecked business exception with an optional code. The static helpers tag an exception and
 * throw it, and isExistedError lets a catch block recognise the Existed case.
 */
package edu.bratato.platform.exception;

/**
 * 平台的业务异常. code 区分需要调用者特别处理的情况 (如重名).
 */
public class PlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum Code {
        DuplicateName,
        Existed
    }

    /**
     * Null unless it was set through setCode or one of the throw helpers, so plain instances carry
     * no code.
     */
    private Code code;

    public PlatformException(String message) {
        super(message);
    }

    public PlatformException(Throwable cause) {
        super(cause);
    }

    public PlatformException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void throwDupNameError(PlatformException e) {
        e.setCode(Code.DuplicateName);
        throw e;
    }

    public static void throwExistedError(PlatformException e) {
        e.setCode(Code.Existed);
        throw e;
    }

    /**
     * Returns false for any other exception type, and for a PlatformException whose code is
     * different or null.
     */
    public static boolean isExistedError(Exception e) {
        return e instanceof PlatformException && ((PlatformException) e).getCode() == Code.Existed;
    }

    public Code getCode() {
        return code;
    }

    public void setCode(Code code) {
        this.code = code;
    }
}
