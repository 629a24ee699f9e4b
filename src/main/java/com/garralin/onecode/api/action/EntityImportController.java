/*
 * Downloads a CSV file from the temp directory that GraphDatabaseWriter resolves for a given path.
 * The file name is checked before the path is built.
 */
package com.garralin.onecode.api.action;

import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.onecode.api.plugin.GraphDatabaseWriter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实体导入接口
 */
@RestController
@RequestMapping("/input")
@Api(tags = "实体导入")
public class EntityImportController {
	@Resource
	private GraphDatabaseWriter graphDatabaseWriter;

	@ApiOperation(value = "获取待入图库的实体csv文件")
	@GetMapping("/csv")
	public void getEntityCsv(@RequestParam String path, @RequestParam String fileName) {
		// the file name must not leave the temp directory
		if (fileName != null && (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\"))) {
			// A rejected name ends the request with an empty response and no error body.
			return;
		}
		// The path is built as temp directory, separator, name, then ".csv"; for example, fileName
		// "entities" becomes <temp>/entities.csv.
		String csvPath = graphDatabaseWriter.getTempPath(path) + File.separator + fileName + ".csv";
		DownloadUtil.downloadFile(csvPath);
	}
}
