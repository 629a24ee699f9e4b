/*
 * Describes one entry of a file tree, a file or a folder, so that a folder can be returned with
 * its contents nested inside it. Build each node with the constructor, then attach its entries
 * with addChild; a file simply keeps an empty children list.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * @Description: 关联文件Dto，文件夹带子文件
 **/

@Data
@ApiModel(description = "关联文件")
public class RelateFileDTO {

    @ApiModelProperty("文件路径")
    private String path;

    @ApiModelProperty("文件名称")
    private String name;

    @ApiModelProperty("是否文件夹")
    private Boolean isDirectory;

    @ApiModelProperty("修改时间")
    private Date lastModified;

    /**
     * Never null: starts empty and is filled by addChild.
     */
    @ApiModelProperty("子文件")
    private List<RelateFileDTO> children = new ArrayList<>();

    /**
     * Leaves children as the empty list set at the field, so a node built here is a leaf until
     * addChild is called.
     */
    public RelateFileDTO(String path, String name, Boolean isDirectory, Date lastModified) {
        this.path = path;
        this.name = name;
        this.isDirectory = isDirectory;
        this.lastModified = lastModified;
    }

    /**
     * Appends in call order and does not check for duplicates, so the JSON lists children in the
     * order they were added.
     */
    public void addChild(RelateFileDTO child) {
        children.add(child);
    }
}
