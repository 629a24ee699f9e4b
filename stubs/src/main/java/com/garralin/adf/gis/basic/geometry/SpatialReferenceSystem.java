package com.garralin.adf.gis.basic.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Stand-in implementation of ISpatialReferenceSystem: an EPSG code and its proj4j definition.
 */
public class SpatialReferenceSystem implements ISpatialReferenceSystem {
    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    private final int srid;
    private final CoordinateReferenceSystem crs;

    public SpatialReferenceSystem(int srid) {
        this.srid = srid;
        try {
            this.crs = CRS_FACTORY.createFromName("EPSG:" + srid);
        } catch (RuntimeException e) {
            throw new RuntimeException("不支持的坐标系：EPSG:" + srid, e);
        }
        if (this.crs == null) {
            throw new RuntimeException("不支持的坐标系：EPSG:" + srid);
        }
    }

    public int getSrid() {
        return srid;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }
}
