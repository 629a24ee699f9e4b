package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's ITable: a table whose rows are read through a cursor (a null
 * filter reads every row and column).
 */
public interface ITable {
    ICursor searchRow(IQueryFilter filter);
}
