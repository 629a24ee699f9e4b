package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's IRow: a value by column name (case-insensitive); null for a column
 * that was not read. Values keep their database type (String, Integer/Long, BigDecimal, Double...).
 */
public interface IRow {
    Object getValue(String fieldName);
}
