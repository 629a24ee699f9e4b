/*
 * Lombok result holder that pairs one parcel's id, name, entity code and year with its list of
 * years, its target nodes as TbDTO, and the TbRelationDTO edges between them.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DltbThroughResultDTO {

    @ApiModelProperty("图斑id")
    private String tbID;
    @ApiModelProperty("名称")
    private String name;
    @ApiModelProperty("实体码")
    private String entityId;
    @ApiModelProperty("数据年份")
    private String year;
    @ApiModelProperty("贯通年份")
    private List<String> throughYears;
    @ApiModelProperty("目标节点列表")
    private List<TbDTO> nodes;
    @ApiModelProperty("关系")
    private List<TbRelationDTO> edges;

}
