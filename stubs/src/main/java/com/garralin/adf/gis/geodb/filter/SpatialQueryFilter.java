package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

/**
 * Stand-in for the platform's SpatialQueryFilter: keeps the rows whose geometry intersects the
 * given geometry (taken in the table's SRID unless the geometry carries its own).
 */
public class SpatialQueryFilter extends QueryFilter {
    private IGeometry geometry;

    public void setGeometry(IGeometry geometry) {
        this.geometry = geometry;
    }

    public IGeometry getGeometry() {
        return geometry;
    }
}
