/*
 * Query endpoints for entities and land parcels (dltb): entity search by filter, by space and by
 * condition, parcel links and attributes, attachments, special and field-check data, evidence
 * photos, and lookup by identification code. Each method passes its arguments to
 * OneCodeQueryService and wraps the result in Response or, for the entity searches, ResponsePage.
 * The preview endpoints return void because the service writes the file straight to the servlet
 * response.
 */
package com.garralin.onecode.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.onecode.api.dto.DltbThroughResultDTO;
import com.garralin.onecode.api.dto.EntityConditionFilterDTO;
import com.garralin.onecode.api.dto.EntityDTO;
import com.garralin.onecode.api.dto.EntityFilterDTO;
import com.garralin.onecode.api.dto.EntitySpatialFilterDTO;
import com.garralin.onecode.api.dto.RelateFileDTO;
import com.garralin.onecode.api.dto.TbDTO;
import com.garralin.onecode.api.service.OneCodeQueryService;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实体查询
 *
 */
@RestController
@RequestMapping("/")
@Api(tags = "实体查询")
public class EntityQueryController {
    @Resource
    private OneCodeQueryService oneCodeQueryService;

    @ApiOperation("01-实体查询")
    @PostMapping("/entitys/query")
    public ResponsePage<EntityDTO> entityQuery(@RequestBody EntityFilterDTO filter) {
        // Filtered entity search returning a page.
        return ResponsePage.ok(oneCodeQueryService.queryEntitys(filter));
    }

    @ApiOperation("02-实体空间查询")
    @PostMapping("/entitys/spatialQuery")
    public ResponsePage<EntityDTO> spatialQuery(@RequestBody EntitySpatialFilterDTO filter) {
        // The call looks the same as the filter query, but Java picks the queryEntitys overload at
        // compile time from the static type EntitySpatialFilterDTO.
        return ResponsePage.ok(oneCodeQueryService.queryEntitys(filter));
    }

    @ApiOperation("03-地类图斑贯通查询")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "dltbID", value = "图斑id"))
    @GetMapping("/dltb/throughQuery")
    public Response<DltbThroughResultDTO> queryDLTBThrough(@RequestParam String dltbID) {
        // The full through-query, compared with the variant below.
        return Response.ok(oneCodeQueryService.queryDLTBThrough(dltbID));
    }

    @ApiOperation("03-地类图斑贯通查询（只查询地类图斑关系）")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "dltbID", value = "图斑id"))
    @GetMapping("/dltb/throughQuery2")
    public Response<DltbThroughResultDTO> queryDLTBThroughOnlyDltb(@RequestParam String dltbID) {
        // The same parcel id goes to queryDLTBThroughOnlyAllDltb, which is the variant labelled as
        // returning only parcel relations.
        return Response.ok(oneCodeQueryService.queryDLTBThroughOnlyAllDltb(dltbID));
    }

    @ApiOperation("04-图斑属性查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tbID", value = "图斑id"),
            @ApiImplicitParam(name = "returnGeometry", value = "是否返回图斑范围")
    })
    @GetMapping("/dltb/att")
    public Response<DataQueryResult> queryDLTBAttribute(@RequestParam String tbID, @RequestParam(required = false, defaultValue = "true") Boolean returnGeometry) {
        return Response.ok(oneCodeQueryService.queryDLTBAttribute(tbID, returnGeometry));
    }

    @ApiOperation("05-业务图斑关联附件查询")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "tbID", value = "图斑id"))
    @GetMapping("/dltb/attachment")
    public Response<List<RelateFileDTO>> queryTBAttachments(@RequestParam String tbID) {
        return Response.ok(oneCodeQueryService.queryTBAttachments(tbID));
    }

    @ApiOperation("06-业务图斑关联附件预览")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tbID", value = "图斑id"),
            @ApiImplicitParam(name = "filePath", value = "附件路径")
    })
    @GetMapping("/dltb/attachment/preview")
    public void previewTBAttachment(String tbID, String filePath, HttpServletRequest request, HttpServletResponse response) {
        oneCodeQueryService.previewTBAttachment(tbID, filePath, request, response);
    }

    @ApiOperation("07-地类图斑专项数据查询")
    @ApiImplicitParam(name = "dltbID", value = "图斑id")
    @GetMapping("/dltb/specialData")
    public Response<List<DataQueryResult>> queryDLTBSpecialData(@RequestParam String dltbID) {
        // Returns a list of query results for the parcel, one DataQueryResult per element.
        return Response.ok(oneCodeQueryService.queryDLTBSpecialData(dltbID));
    }

    @ApiOperation("08-外业核查数据查询")
    @ApiImplicitParam(name = "dltbID", value = "图斑id")
    @GetMapping("/dltb/wyhc")
    public Response<DataQueryResult> queryWYHCData(@RequestParam String dltbID) {
        // Returns a single result object for the parcel's field-check data.
        return Response.ok(oneCodeQueryService.queryWYHCData(dltbID));
    }

    @ApiOperation("09-举证照片列表")
    @ApiImplicitParam(name = "dltbID", value = "图斑id")
    @GetMapping("/dltb/jzzp")
    public Response<List<RelateFileDTO>> queryJuZhengPictures(@RequestParam String dltbID) {
        // Returns the photo entries; the bytes come from the preview endpoint below.
        return Response.ok(oneCodeQueryService.queryJuZhengPictures(dltbID));
    }

    @ApiOperation("10-举证照片预览")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tbID", value = "图斑id"),
            @ApiImplicitParam(name = "filePath", value = "图片路径")
    })
    @GetMapping("/dltb/jzzp/preview")
    public void previewJuZhengPicture(String tbID, String filePath, HttpServletRequest request, HttpServletResponse response) {
        // Photo preview reuses previewTBAttachment, so photos are served exactly like other parcel
        // attachments.
        oneCodeQueryService.previewTBAttachment(tbID, filePath, request, response);
    }

    @ApiOperation("11-根据标识码查询实体信息")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "bsm", value = "标识码")
    })
    @GetMapping("/dltb/byBSM")
    public Response<TbDTO> queryEntityByBSM(String bsm) {
        // bsm is unannotated and may reach the service as null.
        return Response.ok(oneCodeQueryService.queryEntityByBSM(bsm));
    }

    @ApiOperation("12-根据条件实体查询")
    @PostMapping("/entitys/conditionQuery")
    public ResponsePage<EntityDTO> entityQuery(@RequestBody EntityConditionFilterDTO filter) {
        return ResponsePage.ok(oneCodeQueryService.queryEntitysByCondition(filter));
    }

}
