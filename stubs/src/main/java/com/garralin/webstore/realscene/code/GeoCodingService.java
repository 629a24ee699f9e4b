package com.garralin.webstore.realscene.code;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's entity-code service: code = entity class + geohash of the extent's
 * centre (x = longitude, y = latitude) of codeLength characters + a serial of serialLength digits
 * counting the codes issued so far for that type, class and cell (kept in memory).
 */
@Service
public class GeoCodingService {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final Map<String, AtomicLong> serials = new ConcurrentHashMap<>();

    /**
     * @param reserved1 not used by the stand-in (the module passes null)
     * @param type      the kind of entity the serial is counted for, e.g. "dltb"
     * @param reserved2 not used by the stand-in (the module passes null)
     */
    public String geoCodingEntityCode(Double xmin, Double ymin, Double xmax, Double ymax, String entityClass,
                                      int codeLength, int serialLength, String reserved1, String type,
                                      String reserved2) {
        if (entityClass == null || entityClass.trim().isEmpty()) {
            throw new IllegalArgumentException("实体分类代码不能为空");
        }
        if (xmin == null || ymin == null || xmax == null || ymax == null) {
            throw new IllegalArgumentException("范围不能为空");
        }
        if (codeLength <= 0 || serialLength <= 0 || serialLength > 18) {
            throw new IllegalArgumentException("编码长度无效");
        }
        double lon = (xmin + xmax) / 2;
        double lat = (ymin + ymax) / 2;
        if (Double.isNaN(lon) || Double.isNaN(lat) || Math.abs(lon) > 180 || Math.abs(lat) > 90) {
            throw new IllegalArgumentException("范围须为经纬度坐标");
        }
        String cell = geohash(lon, lat, codeLength);
        String clazz = entityClass.trim();
        long serial = serials.computeIfAbsent(type + "|" + clazz + "|" + cell, k -> new AtomicLong())
                .incrementAndGet();
        if (String.valueOf(serial).length() > serialLength) {
            throw new IllegalStateException("该网格的实体码已用尽");
        }
        return clazz + cell + String.format("%0" + serialLength + "d", serial);
    }

    /** Standard geohash: bits alternate longitude/latitude, five bits to a base-32 character. */
    private static String geohash(double lon, double lat, int length) {
        double[] lonRange = {-180, 180};
        double[] latRange = {-90, 90};
        StringBuilder hash = new StringBuilder(length);
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < length) {
            double[] range = even ? lonRange : latRange;
            double value = even ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
