package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.frontscheme.FrontSchemeDTO;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's FrontSchemeService: front-end schemes in platform.front_scheme, found
 * by type and name, added and updated.
 */
@Service
public class FrontSchemeService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** The scheme of that type and name, or null. */
    public FrontSchemeDTO getDetail(String type, String name) {
        List<FrontSchemeDTO> rows = jdbcTemplate.query(
                "select id, type, name, content from platform.front_scheme where type = ? and name = ? order by id",
                (rs, i) -> {
                    FrontSchemeDTO dto = new FrontSchemeDTO();
                    dto.setId(rs.getInt("id"));
                    dto.setType(rs.getString("type"));
                    dto.setName(rs.getString("name"));
                    dto.setContent(rs.getString("content"));
                    return dto;
                }, type, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stores a new scheme and sets its id. */
    public void add(FrontSchemeDTO scheme) {
        if (scheme.getType() == null || scheme.getName() == null) {
            throw new RuntimeException("方案类型和名称不能为空");
        }
        Integer id = jdbcTemplate.queryForObject(
                "insert into platform.front_scheme (type, name, content) values (?, ?, ?) returning id",
                Integer.class, scheme.getType(), scheme.getName(), scheme.getContent());
        scheme.setId(id);
    }

    /** Updates the type, name and content of the stored scheme with this id. */
    public void update(FrontSchemeDTO scheme) {
        int count = jdbcTemplate.update(
                "update platform.front_scheme set type = ?, name = ?, content = ? where id = ?",
                scheme.getType(), scheme.getName(), scheme.getContent(), scheme.getId());
        if (count == 0) {
            throw new RuntimeException("方案不存在");
        }
    }
}
