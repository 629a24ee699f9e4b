package com.garralin.onecode.api.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;
import lombok.Data;

/**
 * 地理实体关联时序信息 关联关系配置参数
 */
@Data
public class Entity2TimingRelSettingParams implements IImportParams {
    /**
     * 地理实体矢量实体图层
     */
    private String datasetId;

    /**
     * 地理实体主键字段
     */
    private String entityIdField;

    /**
     * 地理实体类型字段
     */
    private String entityClassCodeField;

    /**
     * 地理实体-年份字段
     */
    private String dataYear;

    /**
     * 上期地理实体矢量实体图层
     */
    private String previousDatasetId;

    /**
     * 上期地理实体-主键字段
     */
    private String previousEntityIdField;


    /**
     * 上期地理实体-类型字段
     */
    private String previousEntityClassCodeField;

    /**
     * 上期地理实体-年份字段
     */
    private String previousDataYear;


    /**
     * 图数据库服务
     */
    private String graphDbKey;

    /**
     * 图数据库-关系连接节点表
     */
    private String relationshipTable;

    /**
     * 连接关系字段
     */
    private String relationField;

    /**
     * 关系对应的矢量变化区FID字段
     */
    private String relationChangeAreaField;


    /**
     * 该目标节点上期地理实体ID字段
     */
    private String relationPreviousEntityIdField;


    /**
     * 该目标节点当期地理实体ID字段
     */
    private String relationCurrentEntityIdField;

    /**
     * 业务编码
     */
    private String bizCode;
}
