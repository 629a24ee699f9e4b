package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * Stand-in for the platform's AppCatalogNode: an application catalog node (platform.app_catalog_node)
 * bound to a resource catalog node.
 */
@Data
public class AppCatalogNode {
    private String nodeId;
    private String nodeName;
    private String resNodeId;
}
