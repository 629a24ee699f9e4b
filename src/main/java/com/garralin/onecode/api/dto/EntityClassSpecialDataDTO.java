package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * @Description: 实体分类专项数据Dto
 **/

@Data
@ApiModel(description = "实体分类专项数据")
public class EntityClassSpecialDataDTO {

    /**
     * A dataset id such as "gis.dltb2020", queried as is.
     */
    @ApiModelProperty("数据集id")
    private String datasetId;

    /**
     * Display name kept beside the dataset id and returned with the class.
     */
    @ApiModelProperty("数据集名称")
    private String name;
}
