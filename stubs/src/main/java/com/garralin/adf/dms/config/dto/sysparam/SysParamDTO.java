package com.garralin.adf.dms.config.dto.sysparam;

import lombok.Data;

/**
 * Stand-in for the platform's SysParamDTO: the value of one system parameter (platform.sys_param).
 */
@Data
public class SysParamDTO {
    private String value;
}
