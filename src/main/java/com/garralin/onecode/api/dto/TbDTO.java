/*
 * Describes one record: its kind, id, source table, name, year, number, area, and the business
 * type and group it belongs to. Identity rests on tbID alone, so equals and hashCode treat two
 * instances with the same id as one record however their other fields differ, which lets sets and
 * map keys collapse duplicates by id. tbType is protected, so subclasses can set it directly, and
 * it holds one of the three TbTypeEnum values or null. Lombok's @Data adds nothing the class
 * already writes by hand.
 */
package com.garralin.onecode.api.dto;

import com.garralin.adf.dms.common.util.StringUtil;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import lombok.Data;

/**
 * @Description: 图斑Dto
 * */
@Data
public class TbDTO {

    /**
     * @Description: 图斑类型
     */
    @ApiModelProperty("图斑类型")
    protected TbTypeEnum tbType;

    @ApiModelProperty("图斑id")
    private String tbID;

    @ApiModelProperty("图斑表名")
    private String tbTableName;

    @ApiModelProperty("图斑名称")
    private String name;

    @ApiModelProperty("数据年份")
    private String year;

    @ApiModelProperty("图斑编号")
    private String tbbh;

    @ApiModelProperty("图斑来源")
    private String tbly;

    /**
     * Area as a boxed Double, so a missing value stays null rather than becoming 0.0.
     */
    @ApiModelProperty("图斑面积")
    private Double tbmj;

    @ApiModelProperty("业务类型编码")
    private String bizCode;

    @ApiModelProperty("业务类型名称")
    private String bizName;

    @ApiModelProperty("业务分组编码")
    private String bizGroupCode;

    @ApiModelProperty("业务分组名称")
    private String bizGroupName;

    /**
     * @Description: 重写图斑比较方法
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof: a subclass instance never equals a plain TbDTO even
        // with the same tbID, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TbDTO tb = (TbDTO) obj;

        // Only tbID is compared; for example, two objects with tbID "A" and tbmj 1.5 and 2.0 are
        // equal, and adding both to a HashSet keeps just the first.
        return StringUtil.equals(tb.getTbID(), this.getTbID());
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals compares, so equal objects share a hash; a null tbID
        // hashes to 0 through Objects.hashCode.
        return Objects.hashCode(getTbID());
    }

    /**
     * get ...
     * */
    public TbTypeEnum getTbType() {
        return tbType;
    }

    public String getTbID() {
        return tbID;
    }

    public String getTbTableName() {
        return tbTableName;
    }

    public String getName() {
        return name;
    }

    public String getYear() {
        return year;
    }

    public String getTbbh() {
        return tbbh;
    }

    public String getTbly() {
        return tbly;
    }

    public Double getTbmj() {
        return tbmj;
    }

    public String getBizCode() {
        return bizCode;
    }

    public String getBizName() {
        return bizName;
    }

    public String getBizGroupCode() {
        return bizGroupCode;
    }

    public String getBizGroupName() {
        return bizGroupName;
    }

    /**
     * set ...
     * */
    public void setTbType(TbTypeEnum tbType) {
        this.tbType = tbType;
    }

    public void setTbID(String tbID) {
        this.tbID = tbID;
    }

    public void setTbTableName(String tbTableName) {
        this.tbTableName = tbTableName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setTbbh(String tbbh) {
        this.tbbh = tbbh;
    }

    public void setTbly(String tbly) {
        this.tbly = tbly;
    }

    public void setTbmj(Double tbmj) {
        this.tbmj = tbmj;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setBizGroupCode(String bizGroupCode) {
        this.bizGroupCode = bizGroupCode;
    }

    public void setBizGroupName(String bizGroupName) {
        this.bizGroupName = bizGroupName;
    }

    /**
     * Lists every field through its getter, including those equality ignores, so two equal objects
     * can print differently.
     */
    @Override
    public String toString() {
        return "TbDTO(" +
                "tbType=" + getTbType() +
                ", tbID=" + getTbID() +
                ", tbTableName=" + getTbTableName() +
                ", name=" + getName() +
                ", year=" + getYear() +
                ", tbbh=" + getTbbh() +
                ", tbly=" + getTbly() +
                ", tbmj=" + getTbmj() +
                ", bizCode=" + getBizCode() +
                ", bizName=" + getBizName() +
                ", bizGroupCode=" + getBizGroupCode() +
                ", bizGroupName=" + getBizGroupName() +
                ')';
    }
}
