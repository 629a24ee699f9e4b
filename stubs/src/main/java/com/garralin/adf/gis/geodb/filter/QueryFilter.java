package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's QueryFilter: reads the listed columns (all non-geometry columns
 * when none are set) of every row. Listed columns the table lacks are left out and read as null.
 */
public class QueryFilter implements IQueryFilter {
    private String subFields;

    @Override
    public void setSubFields(String subFields) {
        this.subFields = subFields;
    }

    public String getSubFields() {
        return subFields;
    }
}
