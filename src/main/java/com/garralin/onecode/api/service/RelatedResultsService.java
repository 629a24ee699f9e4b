/*
 * Serves a results catalog whose chosen catalog id is kept as the content of one front-end scheme,
 * with per-node settings in a config table keyed by node id. A node's configured attachment folder
 * is searched to build a file tree by name, and single files inside it are streamed for preview.
 * Project data comes from the dataset bound to a catalog node through one aggregate SQL query per
 * call. Every public method runs in a transaction that rolls back on any exception.
 */
package com.garralin.onecode.api.service;

import cn.hutool.core.lang.Assert;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeOtherConfig;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.frontscheme.FrontSchemeDTO;
import com.garralin.adf.dms.config.service.FrontSchemeService;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.onecode.api.dao.ResultsCatalogConfigDao;
import com.garralin.onecode.api.dto.RelateFileDTO;
import com.garralin.onecode.api.entity.ResultsCatalogConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class RelatedResultsService {
    private static final Logger log = LoggerFactory.getLogger(RelatedResultsService.class);
    @Resource
    private ResultsCatalogConfigDao resultsCatalogConfigDao;

    @Resource
    private FrontSchemeService frontSchemeService;

    /**
     * Together these identify the single scheme whose content holds the catalog id.
     */
    private final String scheme_type = "onecode_catalog";
    private final String scheme_name = "成果目录";

    @Resource
    private AppCatalogNodeService appCatalogNodeService;

    @Resource
    private ResCatalogNodeService resCatalogNodeService;

    @Resource
    private GeoDatabaseService geoDatabaseService;


    /**
     * Returns the stored catalog id, or null when the scheme is missing or the lookup throws.
     */
    public String getResultsCatalog() {
        try {
            FrontSchemeDTO schemeDTO = frontSchemeService.getDetail(scheme_type, scheme_name);
            if (schemeDTO == null) {
                return null;
            }

            return schemeDTO.getContent();
        } catch (Exception e) {
            log.error("获取成果目录", e);
            return null;
        }
    }

    public void saveResultsCatalog(String catalogId) {
        FrontSchemeDTO schemeDTO = null;
        // A failed lookup is logged and treated like a missing scheme, so a new scheme is added
        // instead of updated.
        try {
            schemeDTO = frontSchemeService.getDetail(scheme_type, scheme_name);
        } catch (Exception e) {
            log.error("获取成果目录", e);
        }

        if (schemeDTO == null) {
            schemeDTO = new FrontSchemeDTO();
            schemeDTO.setType(scheme_type);
            schemeDTO.setName(scheme_name);
            schemeDTO.setContent(catalogId);

            frontSchemeService.add(schemeDTO);
        }
        else {
            schemeDTO.setContent(catalogId);
            frontSchemeService.update(schemeDTO);
        }
    }

    public ResultsCatalogConfig getResultsNodeConfig(String nodeId) {
        return resultsCatalogConfigDao.selectByPrimaryKey(nodeId);
    }

    /**
     * 保存成果目录配置
     *
     * @param config
     */
    public void saveResultsNodeConfig(ResultsCatalogConfig config) {
        // hutool's Assert throws IllegalArgumentException for a null node id; insert or update
        // then depends on whether a config with this id exists, and an update writes the whole
        // object.
        Assert.notNull(config.getNodeId(), "节点id不能为空");
        ResultsCatalogConfig existConfig = resultsCatalogConfigDao.selectByPrimaryKey(config.getNodeId());
        if (existConfig == null) {
            resultsCatalogConfigDao.insert(config);
        }
        else {
            resultsCatalogConfigDao.updateByPrimaryKey(config);
        }
    }

    /**
     * 获取所有配置节点
     * @return
     */
    public List<ResultsCatalogConfig> getAllConfigNodes() {
        return resultsCatalogConfigDao.selectAll();
    }

    /**
     * 查询某项目附件文件
     *
     * @param nodeId
     * @param projectName
     */
    public List<RelateFileDTO> queryProjectAttachmentFiles(String nodeId, String projectName) {
        // A node with no config or a blank attachment path yields a logged empty list, not an
        // error.
        ResultsCatalogConfig config = resultsCatalogConfigDao.selectByPrimaryKey(nodeId);
        if (config == null || StringUtil.isEmptyOrWhiteSpace(config.getAttachmentPath())) {
            log.error(nodeId + "节点未配置附件路径");
            return new ArrayList<>();
        }

        return queryAttachmentFiles(config.getAttachmentPath(), projectName);
    }

    /**
     * 查询附件路径下附件文件树形结构
     * @param path
     * @param name
     * @return
     */
    public List<RelateFileDTO> queryAttachmentFiles(String path, String name) {
        // Only the root's children are returned. When the root is a directory with nothing
        // matching, searchFiles returns null and the list is empty.
        File rootFolder = new File(path);
        RelateFileDTO tree = searchFiles(rootFolder, name, false);
        if (tree != null) {
            return tree.getChildren();
        }

        return new ArrayList<>();
    }


    /**
     * 预览附件
     *
     * @param filePath
     */
    public void previewNodeAttachment(String nodeId, String filePath, HttpServletRequest request, HttpServletResponse response) {
        ResultsCatalogConfig config = resultsCatalogConfigDao.selectByPrimaryKey(nodeId);

        if (config == null || StringUtil.isEmptyOrWhiteSpace(config.getAttachmentPath())) {
            throw new RuntimeException("节点未配置附件路径");
        }

        File file = new File(filePath);
        // Both paths are compared in canonical form, resolving .. and symbolic links, and
        // Path.startsWith matches whole name elements, so /data/att2/x.pdf is not inside
        // /data/att. A path outside the folder and a missing file give the same message.
        if (!isInFolder(new File(config.getAttachmentPath()), file)) {
            throw new RuntimeException("附件不存在");
        }
        if (!file.exists()) {
            throw new RuntimeException("附件不存在");
        }

        FileViewerUtil.viewFile(file, request, response);

    }

    /**
     * 查询项目分组
     *
     * @param nodeId 绑定的数据集节点id
     */
    public DataQueryResult queryProjectData(String nodeId, String keyword) {
        //根据节点获取数据集
        AppCatalogNode appCatalogNode = appCatalogNodeService.selectByNodeId(nodeId);
        // The node must exist, and its resource node must be a data node with a feature-class
        // dataset, as the two casts require; name and area fields must both be configured.
        Assert.notNull(appCatalogNode, "节点不存在");
        ResCatalogNodeDTO resCatalogNodeDTO = resCatalogNodeService.getNodeDetail(appCatalogNode.getResNodeId());
        ResCatalogDataNodeDTO dataNodeDTO = (ResCatalogDataNodeDTO) resCatalogNodeDTO;
        ResDatasetNodeOtherConfig otherConfig = dataNodeDTO.getOtherConfig();
        if (otherConfig == null || StringUtil.isEmptyOrWhiteSpace(otherConfig.getNameField()) || StringUtil.isEmptyOrWhiteSpace(otherConfig.getAreaField())) {
            throw new RuntimeException("未配置项目名称字段或面积字段");
        }

        FeatureClassDTO datasetDTO = (FeatureClassDTO) dataNodeDTO.getDataset();

        // The workspace is opened outside the try so finally can close it; the cursor is released
        // first.
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace(datasetDTO.getDsKey());
        ICursor cursor = null;
        try {
            List<FeatureResult> datas = new ArrayList<>();
            String projectNameFld = otherConfig.getNameField();
            String areaFld = otherConfig.getAreaField();
            String tableName = datasetDTO.getFullName();
            String shapeFld = datasetDTO.getShapeField();
            String countFld = "f_count";

            String where;
            // Without a keyword every non-null, non-empty name is included; with one, the trimmed
            // keyword has single quotes doubled and is wrapped in wildcards, so a'b gives name
            // like '%a''b%' (%% prints one %).
            if (StringUtil.isEmptyOrWhiteSpace(keyword)) {
                where = String.format("%s is not null and %s <> ''", projectNameFld, projectNameFld);
            }
            else {
                // 转义单引号，防止拼接SQL注入
                where = String.format("%s like '%%%s%%'", projectNameFld, keyword.trim().replace("'", "''"));
            }
            // 按项目名称分组，统计地块数量、面积及范围
            String sql = MessageFormat.format("select {0},count({0}) as f_count,sum({1}) as {1}," +
                    "min(st_xmin({2})) as xmin,min(st_ymin({2})) as ymin,max(st_xmax({2})) as xmax,max(st_ymax({2})) as ymax" +
                    " from {3} where {4} group by {0}", projectNameFld, areaFld, shapeFld, tableName, where);
            // One result row per project name, with the summed area aliased back to the area
            // field's name and the extent taken as min and max of each geometry's bounds.
            cursor = workspace.excuteQuerySql(sql);
            for (IRow row = cursor.nextRow(); row != null; row = cursor.nextRow()) {
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put(projectNameFld, row.getValue(projectNameFld));
                attributes.put(countFld, row.getValue(countFld));
                attributes.put(areaFld, row.getValue(areaFld));

                ExtentDTO extentDTO = new ExtentDTO();
                // These casts need the aggregates to come back as Double; anything else throws and
                // is rethrown as a query failure.
                extentDTO.setXmin((double) row.getValue("xmin"));
                extentDTO.setYmin((double) row.getValue("ymin"));
                extentDTO.setXmax((double) row.getValue("xmax"));
                extentDTO.setYmax((double) row.getValue("ymax"));

                FeatureResult featureResult = new FeatureResult();
                featureResult.setAttributes(attributes);
                featureResult.setExtent(extentDTO);
                datas.add(featureResult);
            }

            DataQueryResult dataQueryResult = new DataQueryResult();
            dataQueryResult.setId(datasetDTO.getId());
            dataQueryResult.setName(datasetDTO.getName());
            dataQueryResult.setAliasName(datasetDTO.getAliasName());
            dataQueryResult.setData(datas);
            dataQueryResult.setFields(new ArrayList<>());
            dataQueryResult.getFields().add(new ReturnField(projectNameFld, "项目名称"));
            dataQueryResult.getFields().add(new ReturnField(countFld, "地块数量"));
            dataQueryResult.getFields().add(new ReturnField(areaFld, "地块面积"));

            return dataQueryResult;
        } catch (Exception e) {
            // Any failure, including the casts above, is rethrown naming the node.
            throw new RuntimeException("节点[" + appCatalogNode.getNodeName() + "]查询失败", e);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }
    }


    private static boolean isInFolder(File folder, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            // An unresolvable path is logged and counted as outside the folder.
            log.error("附件路径解析失败", e);
            return false;
        }
    }

    /**
     * Files are kept when the keyword is blank or a case-sensitive substring of the file name;
     * folder names are not matched. With returnEmptyFolder false a directory with no kept entries
     * returns null, so folders survive only on the way to a match.
     */
    private static RelateFileDTO searchFiles(File folder, String keyword, boolean returnEmptyFolder) {
        RelateFileDTO node = new RelateFileDTO(folder.getAbsolutePath(), folder.getName(), folder.isDirectory(), new Date(folder.lastModified()));

        // listFiles gives null for a non-directory or unreadable folder, leaving the node without
        // children.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    RelateFileDTO childNode = searchFiles(file, keyword, returnEmptyFolder);
                    if (childNode != null) {
                        node.addChild(childNode);
                    }
                }
                else if (StringUtil.isEmptyOrWhiteSpace(keyword) || file.getName().contains(keyword)) {
                    node.addChild(new RelateFileDTO(file.getAbsolutePath(), file.getName(), false, new Date(file.lastModified())));
                }
            }
        }

        if (returnEmptyFolder) {
            return node;
        }

        return (node.getChildren().isEmpty() && node.getIsDirectory()) ? null : node;
    }
}
