package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * Stand-in for the platform's ExtentDTO: a bounding box.
 */
@Data
public class ExtentDTO {
    private Double xmin;
    private Double ymin;
    private Double xmax;
    private Double ymax;
}
