package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's IFeature: a row with its object id (the table's primary key).
 */
public interface IFeature extends IRow {
    long getObjectId();
}
