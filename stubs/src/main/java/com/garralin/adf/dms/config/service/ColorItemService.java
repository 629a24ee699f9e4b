package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.entity.CmColorItem;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's ColorItemService: the code/colour pairs of a colour scheme from
 * platform.color_item.
 */
@Service
public class ColorItemService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** The scheme's items ordered by code; empty when the scheme is unknown. */
    public List<CmColorItem> queryBySchemeName(String schemeName) {
        return jdbcTemplate.query(
                "select code, color from platform.color_item where scheme_name = ? order by code",
                (rs, i) -> {
                    CmColorItem item = new CmColorItem();
                    item.setCode(rs.getString("code"));
                    item.setColor(rs.getString("color"));
                    return item;
                }, schemeName);
    }
}
