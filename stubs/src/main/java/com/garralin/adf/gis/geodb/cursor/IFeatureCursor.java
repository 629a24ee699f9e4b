package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's IFeatureCursor: features one by one (null at the end); release()
 * frees it.
 */
public interface IFeatureCursor {
    IFeature nextFeature();

    void release();
}
