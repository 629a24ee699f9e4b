package com.garralin.webstore.input.plugin.model;

/** Stand-in for the platform's DataDuplicateStrategyEnum: what to do with data imported before. */
public enum DataDuplicateStrategyEnum {
    /** Delete what was imported before, then import again. */
    Delete;

    /** The constant whose name equals value (case-insensitive), or null when none does. */
    public static DataDuplicateStrategyEnum getByValue(String value) {
        for (DataDuplicateStrategyEnum item : values()) {
            if (item.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return item;
            }
        }
        return null;
    }
}
