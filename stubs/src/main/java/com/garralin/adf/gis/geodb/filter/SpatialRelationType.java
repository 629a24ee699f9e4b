package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's SpatialRelationType. Overlaps: the interiors meet
 * (ST_Relate(a, b, 'T********')). Where no relation is given, intersects is used.
 */
public enum SpatialRelationType {
    Overlaps
}
