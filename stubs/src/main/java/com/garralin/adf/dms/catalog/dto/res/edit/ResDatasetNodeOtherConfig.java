package com.garralin.adf.dms.catalog.dto.res.edit;

import lombok.Data;

/**
 * Stand-in for the platform's ResDatasetNodeOtherConfig: the project-name and area fields set on a
 * dataset node.
 */
@Data
public class ResDatasetNodeOtherConfig {
    private String nameField;
    private String areaField;
}
