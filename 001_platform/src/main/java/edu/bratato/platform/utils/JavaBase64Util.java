package edu.bratato.platform.utils;

import java.util.Base64;

public class JavaBase64Util {

    /**
     * Base64 of the bytes. Null gives null.
     */
    public static String encode2String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
