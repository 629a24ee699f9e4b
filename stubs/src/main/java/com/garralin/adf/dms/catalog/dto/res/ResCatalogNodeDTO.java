package com.garralin.adf.dms.catalog.dto.res;

import lombok.Data;

/**
 * Stand-in for the platform's ResCatalogNodeDTO: a resource catalog node (platform.res_catalog_node);
 * a node bound to a dataset is a ResCatalogDataNodeDTO.
 */
@Data
public class ResCatalogNodeDTO {
    private String nodeId;
}
