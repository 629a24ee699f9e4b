/*
 * Starts the Spring Boot service, picking up components under every com.garralin package and
 * registering the MyBatis mapper interfaces of the dao package.
 */
package com.garralin.onecode.api;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the one-code API service.
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
@MapperScan("com.garralin.onecode.api.dao")
public class OneCodeApplication {

    public static void main(String[] args) {
        SpringApplication.run(OneCodeApplication.class, args);
    }
}
