package com.garralin.onecode.api.dto;

/**
 * @Description: 图斑类型：地类图斑、业务分类图斑、业务分组图斑
 */
public enum TbTypeEnum {

    /**
     * @Description: 地类图斑
     */
    DLTB,

    /**
     * @Description: 业务分类图斑
     */
    BizTB,

    /**
     * @Description: 业务分组图斑
     */
    BizGroup
}
