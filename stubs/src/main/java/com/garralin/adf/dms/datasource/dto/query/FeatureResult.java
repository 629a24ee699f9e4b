package com.garralin.adf.dms.datasource.dto.query;

import com.garralin.adf.dms.common.dto.ExtentDTO;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the platform's FeatureResult: one row's attributes (column name to value), its
 * geometry as WKT and the geometry's extent.
 */
@Data
public class FeatureResult {
    private Map<String, Object> attributes;
    private String geometry;
    private ExtentDTO extent;
}
