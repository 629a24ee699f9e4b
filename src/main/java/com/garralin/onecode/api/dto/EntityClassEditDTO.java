package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * @Description: 实体分类编辑Dto
 **/

@Data
@ApiModel(description = "实体分类编辑")
public class EntityClassEditDTO {

    /**
     * Names the class to change; the tests edit an existing class in place by this id.
     */
    @ApiModelProperty("实体分类id")
    private String id;

    /**
     * Refused when empty and when another class already holds the same code.
     */
    @ApiModelProperty("实体分类代码")
    private String code;

    @ApiModelProperty("实体分类名称")
    private String name;

    /**
     * Null keeps the stored special datasets; an empty list clears them.
     */
    @ApiModelProperty("专项数据")
    private List<EntityClassSpecialDataDTO> specialDatasets;
}
