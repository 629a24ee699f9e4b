/*
 * Carries one entity's name, code, class, parent class and an initial record id as plain strings,
 * each labelled for the API model by its annotation. Lombok's @Data keeps the hand-written
 * accessors and toString and supplies only what is absent, so equals and hashCode come from Lombok
 * and compare every field. Any field may be null, since nothing here checks values on the way in.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * @Description: 实体Dto
 **/

@Data
public class EntityDTO {

    @ApiModelProperty("实体名称")
    private String entityName;

    @ApiModelProperty("实体码")
    private String entityID;

    @ApiModelProperty("实体分类名称")
    private String className;

    @ApiModelProperty("实体分类代码")
    private String classID;

    @ApiModelProperty("上一级分类名称")
    private String parentClassName;

    /**
     * Stored as a bare id string; the class holds no reference to any other object, only this
     * value.
     */
    @ApiModelProperty("初始地类图斑id")
    private String originalDltbID;

    /**
     * get ...
     * */
    public String getEntityName() {
        return entityName;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getClassName() {
        return className;
    }

    public String getClassID() {
        return classID;
    }

    public String getParentClassName() {
        return parentClassName;
    }

    public String getOriginalDltbID() {
        return originalDltbID;
    }

    /**
     * set ...
     * */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    public void setOriginalDltbID(String originalDltbID) {
        this.originalDltbID = originalDltbID;
    }

    /**
     * Prints all six fields through their getters, so a subclass that overrides a getter changes
     * this output; unset fields print as null.
     */
    @Override
    public String toString() {
        return "EntityDTO(" +
                "entityName=" + getEntityName() +
                ", entityID=" + getEntityID() +
                ", className=" + getClassName() +
                ", classID=" + getClassID() +
                ", parentClassName=" + getParentClassName() +
                ", originalDltbID=" + getOriginalDltbID() +
                ')';
    }
}
