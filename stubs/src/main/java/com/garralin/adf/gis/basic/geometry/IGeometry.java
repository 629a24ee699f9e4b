package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's IGeometry: a geometry that can be projected in place and written
 * as WKT.
 */
public interface IGeometry {
    void project(ISpatialReferenceSystem from, ISpatialReferenceSystem to);

    String toWkt();
}
