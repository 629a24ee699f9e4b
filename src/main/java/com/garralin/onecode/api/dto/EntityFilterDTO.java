/*
 * Holds the criteria and paging for an entity search: optional code strings narrow the result,
 * while page and rows pick a slice of it. Lombok's @Data keeps the explicit accessors and toString
 * and supplies equals and hashCode over every field, so two filters with identical criteria and
 * paging compare equal. Fields left unset stay null, except page and rows, which start at 0 and
 * 10.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * @Description: 实体过滤Dto
 **/

@Data
public class EntityFilterDTO {

    @ApiModelProperty("实体分类代码")
    private String entityClassIds;

    @ApiModelProperty("行政区代码")
    private String xzqdm;

    @ApiModelProperty("实体码")
    private String entityID;

    @ApiModelProperty("语义关系代码")
    private String yygxCodes;

    @ApiModelProperty("业务类型代码")
    private String ywlxCodes;

    /**
     * Starts at 0, the same as the example value, so a request that never sets it still carries a
     * page number; the setter does no check, so setPage(null) replaces the default with null.
     */
    @ApiModelProperty(value = "第几页", example = "0")
    private Integer page = 0;

    /**
     * Page size, 10 unless the caller sends another value; as a boxed Integer it can also become
     * null through setRows(null).
     */
    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows = 10;

    /**
     * get ...
     * */
    public String getEntityClassIds() {
        return entityClassIds;
    }

    public String getXzqdm() {
        return xzqdm;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getYygxCodes() {
        return yygxCodes;
    }

    public String getYwlxCodes() {
        return ywlxCodes;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getRows() {
        return rows;
    }

    /**
     * set ...
     * */
    public void setEntityClassIds(String entityClassIds) {
        this.entityClassIds = entityClassIds;
    }

    public void setXzqdm(String xzqdm) {
        this.xzqdm = xzqdm;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public void setYygxCodes(String yygxCodes) {
        this.yygxCodes = yygxCodes;
    }

    public void setYwlxCodes(String ywlxCodes) {
        this.ywlxCodes = ywlxCodes;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    @Override
    public String toString() {
        return "EntityFilterDTO(" +
                "entityClassIds=" + getEntityClassIds() +
                ", xzqdm=" + getXzqdm() +
                ", entityID=" + getEntityID() +
                ", yygxCodes=" + getYygxCodes() +
                ", ywlxCodes=" + getYwlxCodes() +
                ", page=" + getPage() +
                ", rows=" + getRows() +
                ')';
    }
}
