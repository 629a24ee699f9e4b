package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's DictionaryService: reads dictionary values from platform.dict_value,
 * as a flat list or as a tree under a root node.
 */
@Service
public class DictionaryService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** All values of the dictionary, ordered by id. */
    public List<DmDictValueDTO> getDictionaryValueList(String dictCode) {
        return jdbcTemplate.query(
                "select id, father_id, code, name from platform.dict_value where dict_code = ? order by id",
                (rs, i) -> {
                    DmDictValueDTO dto = new DmDictValueDTO();
                    dto.setId(rs.getLong("id"));
                    dto.setFatherId(rs.getObject("father_id", Long.class));
                    dto.setCode(rs.getString("code"));
                    dto.setName(rs.getString("name"));
                    return dto;
                }, dictCode);
    }

    /**
     * A root (code = the dictionary code) whose children are the values without a father in this
     * dictionary, each holding its own children; null when the dictionary has no values.
     */
    public DmDictValueDTO getDictionaryTree(String dictCode) {
        List<DmDictValueDTO> values = getDictionaryValueList(dictCode);
        if (values.isEmpty()) {
            return null;
        }
        Map<Long, DmDictValueDTO> byId = new LinkedHashMap<>();
        for (DmDictValueDTO value : values) {
            byId.put(value.getId(), value);
        }
        DmDictValueDTO root = new DmDictValueDTO();
        root.setCode(dictCode);
        root.setName(dictCode);
        for (DmDictValueDTO value : values) {
            DmDictValueDTO father = value.getFatherId() == null ? null : byId.get(value.getFatherId());
            if (father == null || father == value) {
                root.getChildren().add(value);
            } else {
                father.getChildren().add(value);
            }
        }
        return root;
    }
}
