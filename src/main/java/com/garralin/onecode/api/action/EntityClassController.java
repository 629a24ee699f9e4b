/*
 * REST endpoints for entity classification codes: a full or partial class tree, a keyword-filtered
 * list, Excel import and export, editing, and deletion. Most calls go straight to
 * CodeEntityClassService. When a root code is given, the tree endpoint builds the subtree itself
 * from DAO rows. It groups every row by parent id, hangs each group on its parent as children, and
 * parses each node's special-dataset JSON string into DTOs.
 */
package com.garralin.onecode.api.action;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.onecode.api.dao.CodeEntityClassDao;
import com.garralin.onecode.api.dto.EntityClassEditDTO;
import com.garralin.onecode.api.dto.EntityClassSpecialDataDTO;
import com.garralin.onecode.api.entity.CodeEntityClass;
import com.garralin.onecode.api.service.CodeEntityClassService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 实体分类代码接口
 *
 */
@RestController
@RequestMapping("/")
@Api(tags = "实体分类代码")
public class EntityClassController {
    @Resource
    private CodeEntityClassService codeEntityClassService;
    @Resource
    private CodeEntityClassDao codeEntityClassDao;

    @ApiOperation("01-获取实体分类树")
    @GetMapping("/entityClass/tree")
    public Response<List<CodeEntityClass>> tree(@RequestParam(required = false) String code) {
        // A blank or missing code returns the whole tree from the service; any other value returns
        // a one-element list holding that code's subtree.
        if(StringUtil.isEmptyOrWhiteSpace(code)){
            return Response.ok(codeEntityClassService.tree());
        } else {
            CodeEntityClass rootClass = codeEntityClassDao.selectByCode(code);
            // An unknown code gives an error response naming the code, not an empty list.
            if(rootClass == null){
                return Response.error("["+code+"]实体分类码不存在");
            }
            // Every class row is loaded, not only descendants. Nodes outside the subtree are wired
            // too but are never reachable from the root.
            List<CodeEntityClass> entityClassList = codeEntityClassDao.selectAll();
            //生成树
            Map<String, List<CodeEntityClass>> map = entityClassList.stream().collect(Collectors.groupingBy(c -> c.getPid() == null ? "" : c.getPid()));
            // The grouped lists hold these same instances, so setting children on each one links
            // the tree through shared references. Example: rows B(pid A) and C(pid B) give map
            // {A:[B], B:[C]}; the loop sets B.children=[C], and the root A then gets [B], giving
            // A→B→C.
            for (CodeEntityClass codeEntityClass : entityClassList) {
                setEntityClassConfig(codeEntityClass);
                // Leaf nodes have no group in the map, so their children are set to null rather
                // than an empty list.
                codeEntityClass.setChildren(map.get(codeEntityClass.getId()));
            }
            // rootClass comes from a separate query, so it is not one of the looped instances and
            // needs its own config parsing and child wiring.
            setEntityClassConfig(rootClass);
            rootClass.setChildren(map.get(rootClass.getId()));
            return Response.ok(Collections.singletonList(rootClass));
        }
    }

    /**
     * Fills specialDatasets from the JSON array in strSpecialDatasets, and skips empty strings. A
     * parse failure is printed and swallowed, so specialDatasets keeps its previous value and the
     * request still succeeds.
     */
    private void setEntityClassConfig(CodeEntityClass entityClass){
        try {
            if(StringUtil.isNotEmpty(entityClass.getStrSpecialDatasets())){
                entityClass.setSpecialDatasets(JSONArray.parseArray(entityClass.getStrSpecialDatasets(), EntityClassSpecialDataDTO.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ApiOperation("02-获取模板列表")
    @GetMapping("/entityClass")
    public Response<List<CodeEntityClass>> getEntityClassTree(@RequestParam(required = false) String keyword) {
        return Response.ok(codeEntityClassService.getEntityClassTree(keyword));
    }

    @ApiOperation("03-导入")
    @UploadFileCheck(supportedSuffixes = {".xls", ".xlsx", ".csv"})
    @PostMapping("/entityClass/import/excel")
    public Response<Boolean> importScheme(@RequestPart MultipartFile file) {
        return Response.ok(codeEntityClassService.importEntityClass(file));
    }

    @ApiOperation("04-导出")
    @GetMapping("/entityClass/export/excel")
    public void exportEntityClass() {
        // Returns void, so the service must write the export to the HTTP response itself.
        codeEntityClassService.exportEntityClass();
    }

    @ApiOperation("05-编辑实体分类代码属性")
    @PostMapping("/entityClass/save")
    public Response saveEntityClass(@RequestBody EntityClassEditDTO codeEntityClass) {
        codeEntityClassService.saveEntityClass(codeEntityClass);
        return Response.ok();
    }

    @ApiOperation("06-删除实体分类代码")
    @PostMapping("/entityClass/del")
    public Response deleteEntityClass(String id) {
        codeEntityClassService.deleteEntityClass(id);
        return Response.ok();
    }

}
