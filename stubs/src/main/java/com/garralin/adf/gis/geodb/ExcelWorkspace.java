package com.garralin.adf.gis.geodb;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.garralin.adf.gis.geodb.cursor.ICursor;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Stand-in implementation of IFeatureWorkspace over an .xlsx/.xls workbook read with EasyExcel.
 * Each sheet is a table whose first row holds the field names; a workbook has no feature classes
 * and runs no SQL.
 */
public class ExcelWorkspace implements IFeatureWorkspace {
    private final File file;

    public ExcelWorkspace(File file) {
        this.file = file;
    }

    /** Always null: a workbook holds no geometry. */
    @Override
    public IFeatureClass openFeatureClass(String name) {
        return null;
    }

    /** The sheet of that name (case-insensitive if no exact match), read whole; null when absent. */
    @Override
    public ITable openTable(String name) {
        if (name == null) {
            return null;
        }
        Integer sheetNo = null;
        try (ExcelReader reader = EasyExcel.read(file).build()) {
            for (ReadSheet sheet : reader.excelExecutor().sheetList()) {
                if (name.equals(sheet.getSheetName())) {
                    sheetNo = sheet.getSheetNo();
                    break;
                }
                if (sheetNo == null && name.equalsIgnoreCase(sheet.getSheetName())) {
                    sheetNo = sheet.getSheetNo();
                }
            }
        }
        if (sheetNo == null) {
            return null;
        }
        List<Map<Integer, String>> rows = EasyExcel.read(file).sheet(sheetNo).headRowNumber(0).doReadSync();
        return new ExcelTable(rows);
    }

    @Override
    public ICursor excuteQuerySql(String sql) {
        throw new UnsupportedOperationException("Excel文件不支持SQL查询");
    }

    /** Nothing stays open between reads. */
    @Override
    public void close() {
    }
}
