/*
 * One GET endpoint that turns a bounding box and an entity class code into an entity code string
 * through GeoCodingService and returns it in a Response.
 */
package com.garralin.onecode.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.webstore.realscene.code.GeoCodingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实体码接口
 *
 */
@RestController
@RequestMapping("/")
@Api(tags = "实体码")
public class EntityCodeController {
	@Resource
	private GeoCodingService geoCodingService;

	@ApiOperation(value = "生成实体码")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "xmin", value = "x最小值"),
			@ApiImplicitParam(name = "ymin", value = "y最小值"),
			@ApiImplicitParam(name = "xmax", value = "x最大值"),
			@ApiImplicitParam(name = "ymax", value = "y最大值"),
			@ApiImplicitParam(name = "entityClass", value = "实体分类代码")
	})
	@GetMapping("/entityCoding")
	public Response<String> entityCoding(Double xmin, Double ymin, Double xmax, Double ymax, String entityClass) {
		// The caller supplies only the four box bounds and the class. The remaining arguments are
		// fixed at 8, 4, two nulls and CodingConstants.Code_flag. The unannotated Double
		// parameters are null when omitted.
		String entityID = geoCodingService.geoCodingEntityCode(xmin, ymin, xmax, ymax, entityClass,8,4,null,CodingConstants.Code_flag,null);
		return Response.ok(entityID);
	}

}
