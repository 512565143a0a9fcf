/*
 * Two blocking HTTP calls built on HttpURLConnection. They share the form encoding, a 10 s connect
 * timeout, a 30 s read timeout and UTF-8 reading of the body. They differ in how they report
 * failure: startPost returns null, and startGet throws IOException.
 */
package edu.bratato.platform.security.tianyuan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 访问天元身份服务的简单HTTP工具.
 */
public class HttpUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * 以表单(application/x-www-form-urlencoded)POST参数, 返回响应正文;
     * 连接失败或响应码不是2xx时返回null(调用方据此判定为认证失败).
     */
    public static String startPost(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            // The body is encoded before any connection opens, so a null or empty params map posts
            // an empty body.
            byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            // The try-with-resources closes the output stream, which completes the body before the
            // status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // The error body is read only for the log. The caller sees just null, the same as
                // for a connection failure.
                logger.warn("POST {} returned {}: {}", url, code, readError(conn));
                return null;
            }
            return read(conn.getInputStream());
        } catch (IOException e) {
            logger.error("POST {} failed: {}", url, e.getMessage());
            return null;
        } finally {
            // conn is still null if the URL or openConnection threw, hence the check.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GET请求, 参数拼接为查询串; token非空时作为Authorization头发送.
     * 返回响应正文; 连接失败或响应码不是2xx时抛出IOException(调用方据此重试).
     */
    public static String startGet(String url, Map<String, String> params, String token) throws IOException {
        String query = encode(params);
        // The query is joined with & when the URL already has a "?". For example, ".../p?a=1" with
        // {b=2} becomes ".../p?a=1&b=2", and an empty map leaves the URL unchanged.
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                // The token is sent exactly as given; no scheme prefix is added.
                conn.setRequestProperty("Authorization", token);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // The message carries the URL without the query string, plus the status and any
                // error body.
                throw new IOException("GET " + url + " returned " + code + ": " + readError(conn));
            }
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Keys and values are percent-encoded as UTF-8, and URLEncoder turns a space into +. A null
     * value yields "key=" with nothing after it. Entries follow the map's iteration order.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
                if (e.getValue() != null) {
                    sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns an empty string instead of failing, so a broken error stream never hides the status
     * code being reported.
     */
    private static String readError(HttpURLConnection conn) {
        try {
            InputStream err = conn.getErrorStream();
            return err == null ? "" : read(err);
        } catch (IOException e) {
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed here once it is fully read, whichever caller opened it.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
