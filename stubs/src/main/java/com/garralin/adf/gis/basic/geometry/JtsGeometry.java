package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in implementation of IGeometry over a JTS geometry. srid is null until the geometry is
 * given one (an EWKT "SRID=n;" prefix, or project()).
 */
public class JtsGeometry implements IGeometry {
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private final Geometry geometry;
    private Integer srid;

    public JtsGeometry(Geometry geometry, Integer srid) {
        this.geometry = geometry;
        this.srid = srid;
    }

    /** Transforms every coordinate from one system to the other; the geometry then has to's SRID. */
    @Override
    public void project(ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        SpatialReferenceSystem source = (SpatialReferenceSystem) from;
        SpatialReferenceSystem target = (SpatialReferenceSystem) to;
        CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(source.getCrs(), target.getCrs());
        geometry.apply(new CoordinateSequenceFilter() {
            private final ProjCoordinate in = new ProjCoordinate();
            private final ProjCoordinate out = new ProjCoordinate();

            @Override
            public void filter(CoordinateSequence seq, int i) {
                in.x = seq.getX(i);
                in.y = seq.getY(i);
                transform.transform(in, out);
                seq.setOrdinate(i, CoordinateSequence.X, out.x);
                seq.setOrdinate(i, CoordinateSequence.Y, out.y);
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        geometry.geometryChanged();
        this.srid = target.getSrid();
    }

    @Override
    public String toWkt() {
        return new WKTWriter(3).write(geometry);
    }

    public Integer getSrid() {
        return srid;
    }
}
