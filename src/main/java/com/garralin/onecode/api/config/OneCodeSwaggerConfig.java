/*
 * Registers one springfox OpenAPI 3.0 Docket, in its own group, that documents this module's REST
 * handlers. The bean validator plugin is imported so that validation annotations on models show in
 * the generated schema. Documentation stays off unless swagger.enabled is true.
 */
package com.garralin.onecode.api.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@Import({BeanValidatorPluginsConfiguration.class})
public class OneCodeSwaggerConfig {
    private static final String title = "one-code接口文档";
    private static final String version = "1.0";
    private static final String groupName = "one-code";
    private static final String basePackage = "com.garralin.onecode.api";
    private static final String webSite = "http://www.vendor.example/";
    private static final String description = "服务接口说明和在线测试";
    // Defaults to false, so the Docket is built but disabled unless the property is set.
    @Value("${swagger.enabled:false}")
    private Boolean enabled;

    @Bean
    public Docket createOneCodeRestApi() {
        // Only handlers under the onecode api package are documented.
        return new Docket(DocumentationType.OAS_30).enable(this.enabled).apiInfo(this.apiInfo()).groupName(groupName).select().apis(RequestHandlerSelectors.basePackage(basePackage)).paths(PathSelectors.any()).build();
    }

    // Builds the header metadata shown in the docs; the site constant is used as the
    // terms-of-service URL.
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder().title(title).description(description).termsOfServiceUrl(webSite).version(version).build();
    }
}
