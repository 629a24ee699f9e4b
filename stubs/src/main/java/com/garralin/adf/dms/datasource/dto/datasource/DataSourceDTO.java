package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

/**
 * Stand-in for the platform's DataSourceDTO: one data source as configured under
 * platform.datasources in application.yml.
 */
@Data
public class DataSourceDTO {
    private String key;
    private String storeType;
    private String type;
    private String url;
    private String userName;
    private String password;
    private Boolean isDefault;
}
