package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's AppCatalogNodeService: reads application catalog nodes from
 * platform.app_catalog_node.
 */
@Service
public class AppCatalogNodeService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** The node with this id, or null. */
    public AppCatalogNode selectByNodeId(String nodeId) {
        List<AppCatalogNode> rows = jdbcTemplate.query(
                "select node_id, node_name, res_node_id from platform.app_catalog_node where node_id = ?",
                (rs, i) -> {
                    AppCatalogNode node = new AppCatalogNode();
                    node.setNodeId(rs.getString("node_id"));
                    node.setNodeName(rs.getString("node_name"));
                    node.setResNodeId(rs.getString("res_node_id"));
                    return node;
                }, nodeId);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
