/*
 * Carries a paged attribute query over entities. The request holds a list of conditions, and each
 * condition is tied to one data year and compares one field to a value with one of the listed
 * operators. The page and rows fields choose which slice of the matches is returned.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * @Description: 实体条件查询过滤Dto
 **/

@Data
@ApiModel(description = "实体条件查询过滤")
public class EntityConditionFilterDTO {

    @ApiModelProperty("查询条件")
    private List<EntityQueryCondition> conditions;

    /**
     * Used when the request leaves the field out; together with rows it asks for page 0 at 10 rows
     * per page.
     */
    @ApiModelProperty(value = "第几页", example = "0")
    private Integer page = 0;

    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows = 10;

    /**
     * @Description: 某一年份的查询条件
     **/
    @Data
    @ApiModel(description = "实体查询条件")
    public static class EntityQueryCondition {

        @ApiModelProperty("数据年份")
        private String year;

        @ApiModelProperty("字段名")
        private String field;

        @ApiModelProperty("运算符：等于、不等于、大于、小于、大于等于、小于等于、包含")
        private String operator;

        @ApiModelProperty("比较值")
        private String value;
    }
}
