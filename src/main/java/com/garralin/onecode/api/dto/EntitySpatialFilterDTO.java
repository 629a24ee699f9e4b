package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * @Description: 实体空间查询过滤Dto
 **/

@Data
@ApiModel(description = "实体空间查询过滤")
public class EntitySpatialFilterDTO {

    /**
     * Several dataset ids packed into one String, separated by commas.
     */
    @ApiModelProperty("数据集id，多个以逗号分隔")
    private String datasetIds;

    @ApiModelProperty("查询范围(WKT)")
    private String geometry;

    /**
     * Page 0 unless the request sets another, with rows items per page, 10 by default.
     */
    @ApiModelProperty(value = "第几页", example = "0")
    private Integer page = 0;

    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows = 10;
}
