package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;

/**
 * Stand-in for the platform's IFeatureWorkspace: a database (or workbook) whose tables can be
 * opened and read. openFeatureClass/openTable give null when the table is absent.
 */
public interface IFeatureWorkspace {
    IFeatureClass openFeatureClass(String name);

    ITable openTable(String name);

    ICursor excuteQuerySql(String sql);

    void close();
}
