package com.garralin.adf.dms.datasource.dto;

/**
 * Stand-in for the platform's DatasetNameInfo: splits a dataset id "dsKey.table" or
 * "dsKey.schema.table". dsKey is the text before the first dot, name the text after it and
 * shortName the text after the last dot. A parcel id such as "gis.dltb2020-42" gives dsKey "gis".
 */
public class DatasetNameInfo {
    private final String dsKey;
    private final String name;
    private final String shortName;

    public DatasetNameInfo(String datasetId) {
        int first = datasetId == null ? -1 : datasetId.indexOf('.');
        if (first <= 0 || first == datasetId.length() - 1) {
            throw new RuntimeException("数据集id不正确:" + datasetId);
        }
        this.dsKey = datasetId.substring(0, first);
        this.name = datasetId.substring(first + 1);
        this.shortName = datasetId.substring(datasetId.lastIndexOf('.') + 1);
    }

    public String getDsKey() {
        return dsKey;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }
}
