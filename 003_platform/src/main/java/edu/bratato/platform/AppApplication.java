/*
 * Spring Boot entry point for the runtime app, with Spring's annotation-driven caching switched
 * on.
 */
package edu.bratato.platform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * 运行程序 (app): 提供运行时对象服务与租户, 端口 9091.
 */
@SpringBootApplication
@EnableCaching
public class AppApplication {

    public static void main(String[] args) {
        SpringApplication.run(AppApplication.class, args);
    }
}
