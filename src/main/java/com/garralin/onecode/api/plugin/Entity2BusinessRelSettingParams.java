/*
 * Carries the settings for linking a land-use patch dataset to a business dataset through a
 * relationship table: dataset ids, unique id field names, years, a graph database configuration
 * key, and relation and code values.
 */
package com.garralin.onecode.api.plugin;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Entity2BusinessRelSettingParams {
    /**
     * 图形数据集id
     */
    private String datasetId;

    /**
     * 地类图斑数据集表的唯一id
     */
    private String entityIdField;
    /**
     * 数据年份
     */
    private String dataYear;


    /**
     * 业务数据集id
     */
    private String bizDatasetId;

    /**
     * 业务数据集表的唯一id
     */
    private String bizEntityIdField;

    /**
     * 业务数据年份
     */
    private String bizDataYear;

    /**
     * 图数据库配置的key
     */
    private String graphDbKey;

    /**
     * 关系表名称
     */
    private String relationshipTable;

    /**
     * 关系表地类图斑唯一id字段
     */
    private String relationDltbEntityIdField;

    /**
     * 关系表业务数据数据唯一id字段
     */
    private String relationBizEntityIdField;

    /**
     * 关系表面积字段
     */
    private String relationAreaField;


    /**
     * 业务数据集的关联关系代码
     */
    private String bizRelationCode;

    /**
     * 编码类型
     */
    private String bizCode;

}
