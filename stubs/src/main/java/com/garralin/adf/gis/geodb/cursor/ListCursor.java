package com.garralin.adf.gis.geodb.cursor;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in implementation of ICursor over rows already read (workbook sheets).
 */
public class ListCursor implements ICursor {
    private Iterator<Row> rows;

    public ListCursor(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public IRow nextRow() {
        return rows != null && rows.hasNext() ? rows.next() : null;
    }

    @Override
    public void release() {
        rows = null;
    }
}
