package com.garralin.adf.dms.config.entity;

import lombok.Data;

/**
 * Stand-in for the platform's CmColorItem: one code's colour in a colour scheme (platform.color_item).
 */
@Data
public class CmColorItem {
    private String code;
    private String color;
}
