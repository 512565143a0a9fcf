/*
 * Starts the modeller as a Spring Boot application with annotation-driven caching switched on.
 */
package edu.bratato.platform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * 建模程序 (modeller): 维护元数据, 端口 9090.
 */
@SpringBootApplication
@EnableCaching
public class ModellerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ModellerApplication.class, args);
    }
}
