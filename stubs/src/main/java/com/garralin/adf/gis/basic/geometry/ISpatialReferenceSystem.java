package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's ISpatialReferenceSystem: a coordinate system, made by
 * SpatialReferenceSystemFunc.
 */
public interface ISpatialReferenceSystem {
}
