package com.garralin.adf.dms.datasource.constant;

/**
 * Stand-in for the platform's DataStoreTypeEnum: the kinds of store a data source is
 * (platform.datasources[].storeType).
 */
public enum DataStoreTypeEnum {
    GraphDatabase("GraphDatabase"),
    GeoDatabase("GeoDatabase");

    private final String value;

    DataStoreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
