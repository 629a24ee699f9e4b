package com.garralin.adf.dms.datasource.constant;

/**
 * Stand-in for the platform's DataSourceTypeEnum: the database products a data source runs on
 * (platform.datasources[].type).
 */
public enum DataSourceTypeEnum {
    Neo4j("Neo4j"),
    PostgreSQL("PostgreSQL");

    private final String value;

    DataSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
