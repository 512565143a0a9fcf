package edu.bratato.platform.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class ApacheBase64Util {

    /**
     * Base64 of the UTF-8 bytes of text, on one line. Null gives null.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
    }
}
