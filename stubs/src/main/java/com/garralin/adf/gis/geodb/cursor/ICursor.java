package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's ICursor: rows one by one (null at the end); release() frees it.
 */
public interface ICursor {
    IRow nextRow();

    void release();
}
