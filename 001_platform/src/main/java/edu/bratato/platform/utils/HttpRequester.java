/*
 * Fetches a URL with a plain GET over HttpURLConnection and returns the body as UTF-8 text. Every
 * failure becomes an empty string, so callers need no exception handling, but an empty result
 * cannot be told apart from an empty body.
 */
package edu.bratato.platform.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequester {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * GETs the url and returns the response body read as UTF-8, or "" when the request fails or
     * the server answers with an error status.
     */
    public static String sendGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            // HttpURLConnection waits indefinitely by default. Here a connect or a stalled read
            // past 5000 ms throws, and the method returns "".
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request. A status of 400 or more is checked first because
            // getInputStream would throw IOException for it.
            if (connection.getResponseCode() >= 400) {
                logger.warn("GET " + url + " returned " + connection.getResponseCode());
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.warn("GET " + url + " failed: " + e.getMessage());
            return "";
        } finally {
            // Runs on every path, including both early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
