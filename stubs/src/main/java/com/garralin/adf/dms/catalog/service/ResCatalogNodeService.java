package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeOtherConfig;
import com.garralin.adf.dms.datasource.service.DataSourceService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's ResCatalogNodeService: reads a resource catalog node from
 * platform.res_catalog_node; a node with a dataset id comes back as a ResCatalogDataNodeDTO holding
 * DataSourceService.getDatasetDetail of that dataset.
 */
@Service
public class ResCatalogNodeService {

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Resource
    private DataSourceService dataSourceService;

    public ResCatalogNodeDTO getNodeDetail(String nodeId) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select node_id, dataset_id, name_field, area_field from platform.res_catalog_node where node_id = ?",
                nodeId);
        if (rows.isEmpty()) {
            throw new RuntimeException("资源目录节点不存在:" + nodeId);
        }
        Map<String, Object> row = rows.get(0);
        String datasetId = (String) row.get("dataset_id");
        if (datasetId == null || datasetId.trim().isEmpty()) {
            ResCatalogNodeDTO node = new ResCatalogNodeDTO();
            node.setNodeId((String) row.get("node_id"));
            return node;
        }
        ResDatasetNodeOtherConfig otherConfig = new ResDatasetNodeOtherConfig();
        otherConfig.setNameField((String) row.get("name_field"));
        otherConfig.setAreaField((String) row.get("area_field"));

        ResCatalogDataNodeDTO node = new ResCatalogDataNodeDTO();
        node.setNodeId((String) row.get("node_id"));
        node.setOtherConfig(otherConfig);
        node.setDataset(dataSourceService.getDatasetDetail(datasetId.trim()));
        return node;
    }
}
