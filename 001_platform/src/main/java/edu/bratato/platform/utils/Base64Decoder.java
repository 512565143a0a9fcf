package edu.bratato.platform.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodes texts sent in encoded form. An encoded password is "123" + base64(password) + "12345"
 * (see DataSourceCC), so callers strip that wrapper with removePrefixSuffix first.
 */
public class Base64Decoder {

    private static final int PREFIX_LENGTH = "123".length();
    private static final int SUFFIX_LENGTH = "12345".length();

    /**
     * Drops the 3-char prefix and 5-char suffix. Returns null for null or for a text too short
     * to hold them.
     */
    public static String removePrefixSuffix(String text) {
        if (text == null || text.length() < PREFIX_LENGTH + SUFFIX_LENGTH) {
            return null;
        }
        return text.substring(PREFIX_LENGTH, text.length() - SUFFIX_LENGTH);
    }

    /**
     * Decodes base64 to UTF-8 text. Returns null for null or for text that is not base64.
     */
    public static String decode(String text) {
        if (text == null || !Base64.isBase64(text)) {
            return null;
        }
        return new String(Base64.decodeBase64(text), StandardCharsets.UTF_8);
    }
}
