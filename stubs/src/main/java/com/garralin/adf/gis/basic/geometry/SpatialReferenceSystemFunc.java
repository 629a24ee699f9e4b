package com.garralin.adf.gis.basic.geometry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's SpatialReferenceSystemFunc: makes a coordinate system from an EPSG
 * code, or from a WKT by the code of its last AUTHORITY["EPSG","nnnn"] (the whole system's).
 */
public final class SpatialReferenceSystemFunc {
    private static final Pattern EPSG_AUTHORITY =
            Pattern.compile("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*]", Pattern.CASE_INSENSITIVE);

    private SpatialReferenceSystemFunc() {
    }

    public static ISpatialReferenceSystem createSpatialReference(int srid) {
        return new SpatialReferenceSystem(srid);
    }

    public static ISpatialReferenceSystem createSpatialReference(String wkt) {
        if (wkt == null) {
            throw new RuntimeException("坐标系为空");
        }
        Matcher matcher = EPSG_AUTHORITY.matcher(wkt);
        String code = null;
        while (matcher.find()) {
            code = matcher.group(1);
        }
        if (code == null) {
            throw new RuntimeException("无法识别坐标系的EPSG代码：" + wkt);
        }
        return new SpatialReferenceSystem(Integer.parseInt(code));
    }
}
