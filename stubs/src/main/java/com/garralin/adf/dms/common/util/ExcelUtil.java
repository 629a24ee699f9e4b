package com.garralin.adf.dms.common.util;

import com.alibaba.excel.EasyExcel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's ExcelUtil: reads a workbook's first sheet (EasyExcel) as rows
 * of text, the header row included, each row padded with null to the header's width.
 * As the change-table settings name {@code <workbook>/<sheet>}, a path whose parent is the
 * workbook file reads that named sheet instead.
 */
public final class ExcelUtil {
    private ExcelUtil() {
    }

    public static List<List<String>> readExcelDataList(String path) {
        File file = new File(path);
        List<Object> rows;
        if (!file.isFile() && file.getParentFile() != null && file.getParentFile().isFile()) {
            rows = EasyExcel.read(file.getParentFile()).sheet(file.getName()).headRowNumber(0).doReadSync();
        } else {
            rows = EasyExcel.read(file).sheet(0).headRowNumber(0).doReadSync();
        }
        List<List<String>> result = new ArrayList<>();
        int width = 0;
        for (Object row : rows) {
            Map<?, ?> cells = (Map<?, ?>) row;
            List<String> values = new ArrayList<>();
            for (Map.Entry<?, ?> cell : cells.entrySet()) {
                int index = (Integer) cell.getKey();
                while (values.size() <= index) {
                    values.add(null);
                }
                values.set(index, cell.getValue() == null ? null : cell.getValue().toString());
            }
            if (result.isEmpty()) {
                width = values.size();
            }
            while (values.size() < width) {
                values.add(null);
            }
            result.add(values);
        }
        return result;
    }
}
