package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * Stand-in for the platform's SpatialRefDTO: an SRID and its WKT (spatial_ref_sys.srtext).
 */
@Data
public class SpatialRefDTO {
    private Integer srid;
    private String wkt;
}
