package com.garralin.adf.dms.api.action.check;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Stand-in for the platform's registration of the upload check: adds
 * {@link UploadFileCheckInterceptor} to Spring MVC.
 */
@Configuration
public class UploadFileCheckConfig implements WebMvcConfigurer {
    private final ObjectMapper objectMapper;

    public UploadFileCheckConfig(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new UploadFileCheckInterceptor(objectMapper));
    }
}
