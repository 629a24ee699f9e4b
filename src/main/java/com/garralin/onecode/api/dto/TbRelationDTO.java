/*
 * Describes a directed relation from one id to another, with a relation code and class, their
 * display names, and an area value. Equality and hashing both use the same four fields, from, to,
 * relationClass and relationCode, so the names and the area only describe a relation and never
 * tell two relations apart. Lombok's @Data supplies nothing beyond what is written here.
 */
package com.garralin.onecode.api.dto;

import com.garralin.adf.dms.common.util.StringUtil;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import lombok.Data;

/**
 * @Description: 图斑关系Dto
 **/

@Data
public class TbRelationDTO {

    @ApiModelProperty("源")
    private String from;

    @ApiModelProperty("目标")
    private String to;

    @ApiModelProperty("关系代码")
    private String relationCode;

    @ApiModelProperty("关系名称")
    private String relationName;

    @ApiModelProperty("关系分类")
    private String relationClass;

    @ApiModelProperty("关系分类名称")
    private String relationClassName;

    /**
     * Area carried with the relation; it is left out of equals, so two relations that differ only
     * in mj count as one entry in a set.
     */
    @ApiModelProperty("面积")
    private Double mj;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so an instance of a subclass never compares equal to an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TbRelationDTO rel = (TbRelationDTO) obj;
        // Fields are compared by position, so A to B and B to A differ even with the same code and
        // class; for example from=A, to=B, class C, code X with mj 3.0 equals the same four values
        // with mj 5.0.
        return StringUtil.equals(rel.getFrom(), this.getFrom())
                && StringUtil.equals(rel.getTo(), this.getTo())
                && StringUtil.equals(rel.getRelationClass(), this.getRelationClass())
                && StringUtil.equals(rel.getRelationCode(), this.getRelationCode());
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so relations that match on them hash alike;
        // Objects.hash accepts null fields.
        return Objects.hash(getFrom(), getTo(), getRelationClass(), getRelationCode());
    }

    /**
     * get ...
     * */
    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getRelationCode() {
        return relationCode;
    }

    public String getRelationName() {
        return relationName;
    }

    public String getRelationClass() {
        return relationClass;
    }

    public String getRelationClassName() {
        return relationClassName;
    }

    public Double getMj() {
        return mj;
    }

    /**
     * set ...
     * */
    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setRelationCode(String relationCode) {
        this.relationCode = relationCode;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public void setRelationClass(String relationClass) {
        this.relationClass = relationClass;
    }

    public void setRelationClassName(String relationClassName) {
        this.relationClassName = relationClassName;
    }

    public void setMj(Double mj) {
        this.mj = mj;
    }

    @Override
    public String toString() {
        return "TbRelationDTO(" +
                "from=" + getFrom() +
                ", to=" + getTo() +
                ", relationCode=" + getRelationCode() +
                ", relationName=" + getRelationName() +
                ", relationClass=" + getRelationClass() +
                ", relationClassName=" + getRelationClassName() +
                ", mj=" + getMj() +
                ')';
    }
}
