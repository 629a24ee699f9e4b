package com.garralin.adf.gis.geodb.cursor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in implementation of IRow/IFeature: the values read for one row, found by column name
 * ignoring case, and the row's object id (null when the row has none).
 */
public class Row implements IFeature {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Object objectId;

    public Row(Map<String, Object> values, Object objectId) {
        this.values.putAll(values);
        this.objectId = objectId;
    }

    @Override
    public Object getValue(String fieldName) {
        return fieldName == null ? null : values.get(fieldName.trim());
    }

    @Override
    public long getObjectId() {
        if (objectId instanceof Number) {
            return ((Number) objectId).longValue();
        }
        if (objectId == null) {
            throw new RuntimeException("数据无对象id（表未定义主键）");
        }
        try {
            return Long.parseLong(objectId.toString().trim());
        } catch (NumberFormatException e) {
            throw new RuntimeException("对象id不是整数：" + objectId, e);
        }
    }
}
