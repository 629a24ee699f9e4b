package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's IQueryFilter: the comma-separated columns to read.
 */
public interface IQueryFilter {
    void setSubFields(String subFields);
}
