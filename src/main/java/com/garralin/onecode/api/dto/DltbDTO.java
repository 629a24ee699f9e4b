/*
 * A TbDTO subtype with entity code, entity class, identifier, class code, region code and two
 * colour fields; the constructor fixes the type tag to DLTB.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *
 * @description 地类图斑
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class DltbDTO extends TbDTO {

    @ApiModelProperty("实体码")
    private String entityID;

    @ApiModelProperty("实体分类名称")
    private String entityClassName;

    @ApiModelProperty("实体分类代码")
    private String entityClassID;

    @ApiModelProperty("标识码")
    private String bsm;

    @ApiModelProperty("地类编码")
    private String dlbm;

    @ApiModelProperty("行政区编码")
    private String xzqdm;

    @ApiModelProperty("图斑地类颜色")
    private String color;

    @ApiModelProperty("实体状态颜色")
    private String entityStatusColor;

    /**
     * Sets the inherited tbType, so every instance carries DLTB unless a setter changes it later.
     */
    public DltbDTO(){
        tbType = TbTypeEnum.DLTB;
    }


}
