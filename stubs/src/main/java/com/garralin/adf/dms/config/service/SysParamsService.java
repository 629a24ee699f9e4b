package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's SysParamsService: looks up a system parameter in platform.sys_param
 * by parameter name and key.
 */
@Service
public class SysParamsService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** The parameter, or null when it is not configured. */
    public SysParamDTO getDetail(String paramName, String paramKey) {
        List<SysParamDTO> rows = jdbcTemplate.query(
                "select value from platform.sys_param where param_name = ? and param_key = ?",
                (rs, i) -> {
                    SysParamDTO dto = new SysParamDTO();
                    dto.setValue(rs.getString("value"));
                    return dto;
                }, paramName, paramKey);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
