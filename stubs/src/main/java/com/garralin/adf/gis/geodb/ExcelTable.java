package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.ListCursor;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in implementation of ITable for one workbook sheet: the first row gives the field names,
 * every later row is a row whose values are the cells' text (null for an empty cell). A row's
 * object id is its 1-based number below the header.
 */
public class ExcelTable implements ITable {
    private final Map<Integer, String> header = new LinkedHashMap<>();
    private final List<Map<Integer, String>> dataRows;

    public ExcelTable(List<Map<Integer, String>> sheetRows) {
        if (!sheetRows.isEmpty()) {
            for (Map.Entry<Integer, String> cell : sheetRows.get(0).entrySet()) {
                if (cell.getValue() != null && !cell.getValue().trim().isEmpty()) {
                    header.put(cell.getKey(), cell.getValue().trim());
                }
            }
        }
        this.dataRows = sheetRows.size() > 1 ? sheetRows.subList(1, sheetRows.size()) : new ArrayList<>();
    }

    /** Every row; a QueryFilter's sub-fields, when set, limit the columns read. */
    @Override
    public ICursor searchRow(IQueryFilter filter) {
        String subFields = filter instanceof QueryFilter ? ((QueryFilter) filter).getSubFields() : null;
        Set<String> wanted = null;
        if (subFields != null && !subFields.trim().isEmpty() && !subFields.trim().equals("*")) {
            wanted = new HashSet<>();
            for (String name : subFields.split(",")) {
                wanted.add(name.trim().toLowerCase());
            }
        }
        List<Row> rows = new ArrayList<>();
        long number = 0;
        for (Map<Integer, String> dataRow : dataRows) {
            number++;
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> column : header.entrySet()) {
                if (wanted == null || wanted.contains(column.getValue().toLowerCase())) {
                    values.put(column.getValue(), dataRow.get(column.getKey()));
                }
            }
            rows.add(new Row(values, number));
        }
        return new ListCursor(rows);
    }
}
