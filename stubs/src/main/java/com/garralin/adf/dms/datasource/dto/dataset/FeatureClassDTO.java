package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Stand-in for the platform's FeatureClassDTO: a dataset with a geometry column, its name and
 * spatial reference.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FeatureClassDTO extends DatasetDTO {
    private String shapeField;
    private SpatialRefDTO spatialRef;
}
