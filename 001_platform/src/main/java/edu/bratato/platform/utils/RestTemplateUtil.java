/*
 * Caches one RestTemplate per charset name and replaces its String converter with one bound to
 * that charset. String request and response bodies are then encoded and decoded in that charset.
 */
package edu.bratato.platform.utils;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Shared RestTemplates, one per charset, whose String converter uses that charset (the default
 * one uses ISO-8859-1, which garbles Chinese text).
 */
public class RestTemplateUtil {

    private static final Map<String, RestTemplate> INSTANCES = new ConcurrentHashMap<>();

    public static RestTemplate getInstance(String charset) {
        // computeIfAbsent builds each charset's template at most once, even under concurrent
        // calls. An unknown name makes Charset.forName throw, and nothing is cached. A null name
        // throws because ConcurrentHashMap rejects null keys.
        return INSTANCES.computeIfAbsent(charset, RestTemplateUtil::create);
    }

    private static RestTemplate create(String charset) {
        RestTemplate restTemplate = new RestTemplate();
        java.util.List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        for (int i = 0; i < converters.size(); i++) {
            if (converters.get(i) instanceof StringHttpMessageConverter) {
                converters.set(i, new StringHttpMessageConverter(Charset.forName(charset)));
            }
        }
        return restTemplate;
    }
}
