/*
 * Endpoints under /relate for the results catalog. They read and set the application catalog id,
 * list, read and save per-node configs, list a project's attachments under a node, preview one,
 * and query project data with an optional name filter. Each call is handed to
 * RelatedResultsService. Void methods leave writing the response body to the service.
 */
package com.garralin.onecode.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.onecode.api.dto.RelateFileDTO;
import com.garralin.onecode.api.entity.ResultsCatalogConfig;
import com.garralin.onecode.api.service.RelatedResultsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 关联成果
 *
 */
@RestController
@RequestMapping("/relate")
@Api(tags = "关联成果")
public class RelatedResultsController {
    @Resource
    private RelatedResultsService relatedResultsService;

    @ApiOperation("获取成果应用目录")
    @GetMapping("/catalog")
    public Response<String> getResultsCatalog() {
        return Response.ok(relatedResultsService.getResultsCatalog());
    }

    @ApiOperation("设置成果应用目录")
    @PostMapping("/catalog")
    public Response saveResultsCatalog(String catalogId) {
        relatedResultsService.saveResultsCatalog(catalogId);
        return Response.ok();
    }

    @ApiOperation("获取所有配置的目录节点")
    @GetMapping("/allNodes")
    public Response<List<ResultsCatalogConfig>> getAllConfigNodes() {
        // Returns every saved node config, not only those under the current catalog.
        return Response.ok(relatedResultsService.getAllConfigNodes());
    }

    @ApiOperation("获取成果目录节点配置")
    @GetMapping("/node")
    public Response<ResultsCatalogConfig> getResultsNodeConfig(String nodeId) {
        // nodeId is optional here, unlike in the attachment endpoints.
        return Response.ok(relatedResultsService.getResultsNodeConfig(nodeId));
    }

    @ApiOperation("保存成果目录节点配置")
    @PostMapping("/node")
    public Response saveResultsNodeConfig(ResultsCatalogConfig config) {
        relatedResultsService.saveResultsNodeConfig(config);
        return Response.ok();
    }

    @ApiOperation("成果项目关联附件查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "成果目录节点id"),
            @ApiImplicitParam(name = "projectName", value = "项目名称")
    })
    @GetMapping("/node/attachment")
    public Response<List<RelateFileDTO>> queryCatalogNodeAttachments(@RequestParam String nodeId, @RequestParam String projectName) {
        // Both nodeId and projectName are required; a request missing either fails binding before
        // the service is called.
        return Response.ok(relatedResultsService.queryProjectAttachmentFiles(nodeId, projectName));
    }

    @ApiOperation("成果目录节点关联附件预览")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "成果目录节点id"),
            @ApiImplicitParam(name = "filePath", value = "附件路径")
    })
    @GetMapping("/node/attachment/preview")
    public void previewNodeAttachment(String nodeId, String filePath, HttpServletRequest request, HttpServletResponse response) {
        // The service writes the preview to the response; nodeId and filePath are optional and may
        // be null.
        relatedResultsService.previewNodeAttachment(nodeId, filePath, request, response);
    }

    @ApiOperation("项目信息列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点id"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤")
    })
    @GetMapping("/projectData")
    public Response<DataQueryResult> queryProjectData(@RequestParam String nodeId, @RequestParam(required = false) String keyword) {
        // keyword is optional and reaches the service as null when omitted; nodeId is required.
        return Response.ok(relatedResultsService.queryProjectData(nodeId, keyword));
    }
}
