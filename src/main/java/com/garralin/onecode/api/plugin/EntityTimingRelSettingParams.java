/*
 * Holds the settings for linking entities of one dataset to those of a previous dataset. For each
 * side it names the dataset id and the columns for the id code, the class name and the data year.
 * It also carries a graph data source key, a target relationship table and a business code.
 */
package com.garralin.onecode.api.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;
import lombok.Data;

@Data
public class EntityTimingRelSettingParams implements IImportParams {
    /**
     * 当前数据集dm
     */
    private String datasetId;
    /**
     * 标识码字段
     */
    private String entityIdField;
    /**
     * 地类名称字段
     */
    private String dlmcField;
    /**
     * 数据年份字段
     */
    private String dataYear;
    /**
     * 前一数据集dm
     */
    private String previousDatasetId;
    /**
     * 标识码字段
     */
    private String previousEntityIdField;
    /**
     * 地类名称字段
     */
    private String previousDlmcField;
    /**
     * 数据年份字段
     */
    private String previousDataYear;
    /**
     * 图数据库数据源
     */
    private String graphDbKey;
    /**
     * 目标关联表
     */
    private String relationshipTable;
    /**
     * 业务编码
     */
    private String bizCode;
}
