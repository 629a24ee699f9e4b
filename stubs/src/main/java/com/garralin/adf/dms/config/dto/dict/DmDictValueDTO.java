package com.garralin.adf.dms.config.dto.dict;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's DmDictValueDTO: one value of a dictionary (platform.dict_value), with
 * its child values when read as a tree.
 */
@Data
public class DmDictValueDTO {
    private Long id;
    private Long fatherId;
    private String code;
    private String name;
    private List<DmDictValueDTO> children = new ArrayList<>();
}
