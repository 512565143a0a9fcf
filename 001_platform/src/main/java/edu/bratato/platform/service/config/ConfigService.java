/*
 * Binds external.appConfig from Spring Boot properties and returns a copy in which each key and
 * value is re-decoded from ISO-8859-1 characters to UTF-8 text.
 */
package edu.bratato.platform.service.config;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "external")
public class ConfigService {
    private Map<String, String> appConfig = new HashMap<>();

    public Map<String, String> getAppConfig() {
        Map<String, String> configs = new HashMap<>();
        appConfig.forEach((k, v) -> {
            configs.put(convertEncoding(k), convertEncoding(v));
        });
        return configs;
    }

    public void setAppConfig(Map<String, String> appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * The UTF-8 bytes of é read as Latin-1 give Ã©; re-encoding that as Latin-1 and decoding it as
     * UTF-8 yields é again.
     */
    private String convertEncoding(String s) {
        return new String(s.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
    }
}
