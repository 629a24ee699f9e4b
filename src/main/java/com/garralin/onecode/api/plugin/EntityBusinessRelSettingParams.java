package com.garralin.onecode.api.plugin;

import lombok.Data;

/**
 * 地理实体与业务信息关联关系 参数类
 */
@Data
public class EntityBusinessRelSettingParams {

    /**
     * 地理实体矢量实体图层
     */
    private String datasetId;

    /**
     * 地理实体主键字段
     */
    private String entityIdField;

    /**
     * 地理实体-年份字段
     */
    private String dataYear;

    /**
     * 业务相关表-矢量实体图层
     */
    private String bizDatasetId;

    /**
     * 业务相关表-主键字段
     */
    private String bizEntityIdField;


    /**
     * 业务相关表-年份字段
     */
    private String bizDataYear;

    /**
     * 图数据库服务
     */
    private String graphDbKey;

    /**
     * 图数据库-关系连接节点表
     */
    private String relationshipTable;

    /**
     * 业务编码
     */
    private String bizCode;

}
