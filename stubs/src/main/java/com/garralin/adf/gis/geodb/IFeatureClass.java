package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's IFeatureClass: a table with a geometry column.
 */
public interface IFeatureClass extends ITable {
    Fields getFields();

    String getOidFieldName();

    IFeatureCursor searchFeature(IQueryFilter filter);
}
