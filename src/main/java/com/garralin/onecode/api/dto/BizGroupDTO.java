/*
 * Extends TbDTO with a list of nested TbDTO entries and fixes the inherited type tag to BizGroup.
 */
package com.garralin.onecode.api.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * @description 关联业务图斑查询
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BizGroupDTO extends TbDTO{

    @ApiModelProperty("业务图斑")
    private List<TbDTO> bizTbs;

    public BizGroupDTO(){
        tbType = TbTypeEnum.BizGroup;
    }
}
