package com.garralin.adf.dms.datasource.dto.query;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's DataQueryResult: the dataset queried, its returned (non-geometry)
 * fields and one FeatureResult per row.
 */
@Data
public class DataQueryResult {
    private String id;
    private String name;
    private String aliasName;
    private List<ReturnField> fields;
    private List<FeatureResult> data;
}
