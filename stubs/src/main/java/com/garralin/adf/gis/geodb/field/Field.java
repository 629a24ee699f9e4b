package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in implementation of IField: a column's name, database type name (pg_type.typname or
 * "text" for workbook columns) and alias (its comment, or the name).
 */
public class Field implements IField {
    private final String name;
    private final String typeName;
    private final String aliasName;

    public Field(String name, String typeName, String aliasName) {
        this.name = name;
        this.typeName = typeName;
        this.aliasName = aliasName == null || aliasName.trim().isEmpty() ? name : aliasName;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAliasName() {
        return aliasName;
    }

    /** True for PostGIS geometry/geography columns. */
    public boolean isGeometry() {
        return "geometry".equals(typeName) || "geography".equals(typeName);
    }
}
