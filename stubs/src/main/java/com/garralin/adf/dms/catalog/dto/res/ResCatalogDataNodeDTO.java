package com.garralin.adf.dms.catalog.dto.res;

import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeOtherConfig;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Stand-in for the platform's ResCatalogDataNodeDTO: a resource catalog node bound to a dataset,
 * with the dataset's detail and the node's field settings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ResCatalogDataNodeDTO extends ResCatalogNodeDTO {
    private ResDatasetNodeOtherConfig otherConfig;
    private DatasetDTO dataset;
}
