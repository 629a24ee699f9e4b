package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for the platform's GeometryFunc: reads a WKT (optionally EWKT with an "SRID=n;"
 * prefix) into a geometry with JTS.
 */
public final class GeometryFunc {
    private GeometryFunc() {
    }

    public static IGeometry createGeometry(String wkt) {
        if (wkt == null || wkt.trim().isEmpty()) {
            throw new RuntimeException("几何WKT为空");
        }
        String text = wkt.trim();
        Integer srid = null;
        if (text.regionMatches(true, 0, "SRID=", 0, 5)) {
            int semicolon = text.indexOf(';');
            if (semicolon < 0) {
                throw new RuntimeException("几何WKT格式不正确：" + wkt);
            }
            try {
                srid = Integer.parseInt(text.substring(5, semicolon).trim());
            } catch (NumberFormatException e) {
                throw new RuntimeException("几何WKT格式不正确：" + wkt, e);
            }
            text = text.substring(semicolon + 1);
        }
        try {
            return new JtsGeometry(new WKTReader().read(text), srid);
        } catch (ParseException e) {
            throw new RuntimeException("几何WKT格式不正确：" + e.getMessage(), e);
        }
    }
}
