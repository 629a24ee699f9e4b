/*
 * Import settings parsed from JSON by initialize: source dataset, entity id and class code field
 * names, data year, graph database key and business code.
 */
package com.garralin.onecode.api.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;
import lombok.Data;

@Data
public class Entity2TimingNodeSettingParams implements IImportParams {

    /**
     * 数据集
     */
    private String datasetId;
    /**
     * 实体标识码字段名称
     */
    private String entityIdField;
    /**
     * 实体分类编码字段名称
     */
    private String entityClassCodeField;
    /**
     * 数据年份
     */
    private String dataYear;
    /**
     * 图数据库
     */
    private String graphDbKey;
    /**
     * 业务分类
     */
    private String bizCode;
}
