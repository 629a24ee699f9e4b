package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.gis.geodb.PostgisTable;
import com.garralin.adf.gis.geodb.PostgisWorkspace;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's DataSourceService: describes a dataset "dsKey.table" or
 * "dsKey.schema.table" from its database's catalog. A table with a geometry column (in
 * geometry_columns) gives a FeatureClassDTO with its shape field and spatial reference
 * (srid, wkt = spatial_ref_sys.srtext); any other table a DatasetDTO.
 */
@Service
public class DataSourceService {
    @Resource
    private GeoDatabaseService geoDatabaseService;

    public DatasetDTO getDatasetDetail(String datasetId) {
        DatasetNameInfo nameInfo = new DatasetNameInfo(datasetId);
        PostgisWorkspace workspace = geoDatabaseService.openPostgisWorkspace(nameInfo.getDsKey());
        try {
            PostgisTable table = workspace.describe(nameInfo.getName());
            if (table == null) {
                throw new RuntimeException("数据集不存在：" + datasetId);
            }
            DatasetDTO dataset;
            if (table.getShapeField() != null) {
                FeatureClassDTO featureClass = new FeatureClassDTO();
                featureClass.setShapeField(table.getShapeField());
                SpatialRefDTO spatialRef = new SpatialRefDTO();
                spatialRef.setSrid(table.getSrid());
                spatialRef.setWkt(workspace.getSpatialReferenceWkt(table.getSrid()));
                featureClass.setSpatialRef(spatialRef);
                dataset = featureClass;
            } else {
                dataset = new DatasetDTO();
            }
            dataset.setId(datasetId);
            dataset.setName(table.getTableName());
            dataset.setAliasName(table.getAliasName());
            dataset.setDsKey(nameInfo.getDsKey());
            dataset.setFullName(table.getQualifiedName());
            return dataset;
        } finally {
            workspace.close();
        }
    }
}
