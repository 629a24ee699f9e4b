package com.garralin.adf.dms.datasource.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import lombok.Data;

/**
 * Stand-in for the platform's QueryFilterDTO. condition is the caller's SQL where text, passed
 * through as written. geometry is WKT in geometrySrid (the table's SRID when null); relation null
 * means intersects. returnCount has no effect here: DataQueryResult carries no count.
 */
@Data
public class QueryFilterDTO {
    private Boolean returnGeometry;
    private Boolean returnCount;
    private SpatialRelationType relation;
    private String geometry;
    private Integer geometrySrid;
    private String condition;
}
