package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.JtsGeometry;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.JdbcCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in implementation of IFeatureClass/ITable for a PostGIS table or view, described from the
 * catalog: its columns, primary key (the object id), first geometry column and that column's SRID.
 */
public class PostgisTable implements IFeatureClass {
    private final PostgisWorkspace workspace;
    private final String schemaName;
    private final String tableName;
    private final String aliasName;
    private final List<Field> columns;
    private final String oidFieldName;
    private final String shapeField;
    private final int srid;

    public PostgisTable(PostgisWorkspace workspace, String schemaName, String tableName, String comment,
                        List<Field> columns, String oidFieldName, String shapeField, int srid) {
        this.workspace = workspace;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.aliasName = comment == null || comment.trim().isEmpty() ? tableName : comment;
        this.columns = new ArrayList<>(columns);
        this.oidFieldName = oidFieldName;
        this.shapeField = shapeField;
        this.srid = srid;
    }

    @Override
    public Fields getFields() {
        return new Fields(columns);
    }

    /** The primary key column, or null when the table has none. */
    @Override
    public String getOidFieldName() {
        return oidFieldName;
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return search(filter);
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return search(filter);
    }

    /**
     * Selects the filter's sub-fields that the table has (always with the object id), or every
     * non-geometry column; a SpatialQueryFilter keeps the rows intersecting its geometry.
     */
    private JdbcCursor search(IQueryFilter filter) {
        String subFields = filter instanceof QueryFilter ? ((QueryFilter) filter).getSubFields() : null;
        List<String> selected = selectColumns(subFields);
        if (oidFieldName != null && !selected.contains(oidFieldName)) {
            selected.add(0, oidFieldName);
        }
        StringBuilder sql = new StringBuilder("select ");
        if (selected.isEmpty()) {
            sql.append("null as \"none\"");
        }
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(PostgisWorkspace.quote(selected.get(i)));
        }
        sql.append(" from ").append(getQualifiedName());
        List<Object> args = new ArrayList<>();
        IGeometry geometry = filter instanceof SpatialQueryFilter ? ((SpatialQueryFilter) filter).getGeometry() : null;
        if (geometry != null) {
            Integer geometrySrid = geometry instanceof JtsGeometry ? ((JtsGeometry) geometry).getSrid() : null;
            sql.append(" where ").append(spatialCondition(geometry.toWkt(), geometrySrid, false, args));
        }
        if (oidFieldName != null) {
            sql.append(" order by ").append(PostgisWorkspace.quote(oidFieldName));
        }
        return workspace.openCursor(sql.toString(), args, oidFieldName);
    }

    /**
     * The catalog names of the comma-separated sub-fields that the table has (geometry columns
     * excluded), or every non-geometry column when none are given or "*" is.
     */
    public List<String> selectColumns(String subFields) {
        List<String> names = new ArrayList<>();
        if (subFields == null || subFields.trim().isEmpty() || subFields.trim().equals("*")) {
            for (Field column : columns) {
                if (!column.isGeometry()) {
                    names.add(column.getName());
                }
            }
            return names;
        }
        Fields fields = getFields();
        for (String name : subFields.split(",")) {
            Field column = fields.find(name);
            if (column != null && !column.isGeometry() && !names.contains(column.getName())) {
                names.add(column.getName());
            }
        }
        return names;
    }

    /**
     * SQL keeping the rows whose geometry meets the WKT geometry: intersects, or with overlaps
     * their interiors meet (ST_Relate 'T********'). The WKT is in wktSrid (the table's SRID when
     * null) and is transformed to the table's SRID. Its values are added to args.
     */
    public String spatialCondition(String wkt, Integer wktSrid, boolean overlaps, List<Object> args) {
        if (shapeField == null) {
            throw new RuntimeException(tableName + "无几何字段");
        }
        String shape = PostgisWorkspace.quote(shapeField);
        if (overlaps) {
            // "&&" lets the spatial index narrow the rows before the exact relation test
            String first = geometryExpression(wkt, wktSrid, args);
            String second = geometryExpression(wkt, wktSrid, args);
            return shape + " && " + first + " and ST_Relate(" + shape + ", " + second + ", 'T********')";
        }
        return "ST_Intersects(" + shape + ", " + geometryExpression(wkt, wktSrid, args) + ")";
    }

    private String geometryExpression(String wkt, Integer wktSrid, List<Object> args) {
        args.add(wkt);
        if (wktSrid != null && wktSrid != srid && wktSrid != 0 && srid != 0) {
            args.add(wktSrid);
            args.add(srid);
            return "ST_Transform(ST_GeomFromText(?, ?), ?)";
        }
        args.add(srid);
        return "ST_GeomFromText(?, ?)";
    }

    /** "schema"."table", quoted for SQL. */
    public String getQualifiedName() {
        return PostgisWorkspace.quote(schemaName) + "." + PostgisWorkspace.quote(tableName);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The table's comment, or its name. */
    public String getAliasName() {
        return aliasName;
    }

    public String getShapeField() {
        return shapeField;
    }

    public int getSrid() {
        return srid;
    }

    public PostgisWorkspace getWorkspace() {
        return workspace;
    }
}
