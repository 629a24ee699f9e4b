package com.garralin.adf.dms.config.dto.frontscheme;

import lombok.Data;

/**
 * Stand-in for the platform's FrontSchemeDTO: a front-end scheme (platform.front_scheme) found by
 * type and name; id is set once the scheme is stored.
 */
@Data
public class FrontSchemeDTO {
    private Integer id;
    private String type;
    private String name;
    private String content;
}
