package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.geodb.ExcelWorkspace;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import java.io.File;

/**
 * Stand-in for the platform's WorkspaceUtil: opens a local workbook (.xlsx/.xls) as a workspace
 * whose sheets are tables (first row = field names).
 */
public final class WorkspaceUtil {
    private WorkspaceUtil() {
    }

    public static IFeatureWorkspace openLocalFileGeodatabase(String path) {
        File file = new File(path);
        String lower = file.getName().toLowerCase();
        if (!lower.endsWith(".xlsx") && !lower.endsWith(".xls")) {
            throw new RuntimeException("不支持的文件类型：" + file.getName());
        }
        if (!file.isFile()) {
            throw new RuntimeException("文件不存在：" + path);
        }
        return new ExcelWorkspace(file);
    }
}
