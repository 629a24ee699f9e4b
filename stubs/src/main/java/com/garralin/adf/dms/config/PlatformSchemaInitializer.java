package com.garralin.adf.dms.config;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's schema set-up: at start, runs platform/platform-schema.sql against the
 * primary DataSource so the platform tables (schema platform) exist before any request.
 */
@Component
public class PlatformSchemaInitializer {

    @Resource
    private DataSource dataSource;

    @PostConstruct
    public void init() {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("platform/platform-schema.sql"));
        populator.setSqlScriptEncoding("UTF-8");
        populator.execute(dataSource);
    }
}
