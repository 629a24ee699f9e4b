/*
 * Plain mutable holder pairing a dataset and its data year with a business class code, a preceding
 * dataset and year, and a coding time; every field starts null and setters store values unchecked.
 */
package com.garralin.onecode.api.entity;

import java.util.Date;

public class CodeRecord {
    private String datasetId;

    private String dataYear;

    private String bizClassCode;

    /**
     * Pairs with previousYear in the way datasetId pairs with dataYear; the class itself does not
     * link the two pairs.
     */
    private String previousDatasetId;

    private String previousYear;

    private Date codingTime;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getDataYear() {
        return dataYear;
    }

    public void setDataYear(String dataYear) {
        this.dataYear = dataYear;
    }

    public String getBizClassCode() {
        return bizClassCode;
    }

    public void setBizClassCode(String bizClassCode) {
        this.bizClassCode = bizClassCode;
    }

    public String getPreviousDatasetId() {
        return previousDatasetId;
    }

    public void setPreviousDatasetId(String previousDatasetId) {
        this.previousDatasetId = previousDatasetId;
    }

    public String getPreviousYear() {
        return previousYear;
    }

    public void setPreviousYear(String previousYear) {
        this.previousYear = previousYear;
    }

    public Date getCodingTime() {
        return codingTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to it show through getCodingTime.
     */
    public void setCodingTime(Date codingTime) {
        this.codingTime = codingTime;
    }

}
