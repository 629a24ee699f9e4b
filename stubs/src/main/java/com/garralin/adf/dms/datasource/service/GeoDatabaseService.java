package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.PostgisTable;
import com.garralin.adf.gis.geodb.PostgisWorkspace;
import com.garralin.adf.gis.geodb.cursor.JdbcCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's GeoDatabaseService: opens a JDBC workspace on a PostGIS data source
 * (url, user and password from DataSourceManager) and queries a dataset's rows into a
 * DataQueryResult (non-geometry columns as fields and attributes, geometry as WKT with its extent).
 */
@Service
public class GeoDatabaseService {
    private static final List<String> INTEGER_TYPES = Arrays.asList("int2", "int4", "int8");
    private static final List<String> DECIMAL_TYPES = Arrays.asList("numeric", "float4", "float8");

    @Resource
    private DataSourceManager dataSourceManager;

    public IFeatureWorkspace openGeoWorkspace(String dsKey) {
        return openPostgisWorkspace(dsKey);
    }

    /** The row whose object id (primary key) is objectId; fields (comma-separated) null = all. */
    public DataQueryResult queryByObjectId(String datasetId, String objectId, String fields, Boolean returnGeometry) {
        DatasetNameInfo nameInfo = new DatasetNameInfo(datasetId);
        PostgisWorkspace workspace = openPostgisWorkspace(nameInfo.getDsKey());
        try {
            PostgisTable table = openTable(workspace, nameInfo.getName(), datasetId);
            String oidField = table.getOidFieldName();
            if (oidField == null) {
                throw new RuntimeException(datasetId + "未定义主键");
            }
            List<Object> args = new ArrayList<>();
            Object key = objectIdValue(table.getFields().find(oidField), objectId);
            String where = "false";
            if (key != null) {
                where = PostgisWorkspace.quote(oidField) + " = ?";
                args.add(key);
            }
            return query(table, datasetId, fields, Boolean.TRUE.equals(returnGeometry), where, args);
        } finally {
            workspace.close();
        }
    }

    /** Queries a dataset given by its id "dsKey.table" or "dsKey.schema.table". */
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filter) {
        DatasetNameInfo nameInfo = new DatasetNameInfo(datasetId);
        return queryDataset(nameInfo.getDsKey(), nameInfo.getName(), datasetId, filter);
    }

    /** Queries table ("table" or "schema.table") of data source dsKey. */
    public DataQueryResult queryGeoDataset(String dsKey, String tableName, QueryFilterDTO filter) {
        return queryDataset(dsKey, tableName, dsKey + "." + tableName, filter);
    }

    PostgisWorkspace openPostgisWorkspace(String dsKey) {
        DataSourceDTO dataSource = dataSourceManager.getDataSourceDetail(dsKey);
        if (dataSource == null) {
            throw new RuntimeException("数据源不存在：" + dsKey);
        }
        return new PostgisWorkspace(dataSource.getUrl(), dataSource.getUserName(), dataSource.getPassword());
    }

    /**
     * The rows meeting the filter: condition is the caller's SQL where text, passed through;
     * geometry (WKT in geometrySrid, else the table's SRID) keeps the rows it intersects, or with
     * Overlaps those whose interiors meet it.
     */
    private DataQueryResult queryDataset(String dsKey, String tableName, String id, QueryFilterDTO filter) {
        PostgisWorkspace workspace = openPostgisWorkspace(dsKey);
        try {
            PostgisTable table = openTable(workspace, tableName, id);
            List<String> conditions = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            boolean returnGeometry = false;
            if (filter != null) {
                returnGeometry = Boolean.TRUE.equals(filter.getReturnGeometry());
                if (filter.getCondition() != null && !filter.getCondition().trim().isEmpty()) {
                    conditions.add("(" + filter.getCondition() + ")");
                }
                if (filter.getGeometry() != null && !filter.getGeometry().trim().isEmpty()) {
                    conditions.add(table.spatialCondition(filter.getGeometry(), filter.getGeometrySrid(),
                            filter.getRelation() == SpatialRelationType.Overlaps, args));
                }
            }
            String where = conditions.isEmpty() ? null : String.join(" and ", conditions);
            return query(table, id, null, returnGeometry, where, args);
        } finally {
            workspace.close();
        }
    }

    private PostgisTable openTable(PostgisWorkspace workspace, String tableName, String id) {
        PostgisTable table = workspace.describe(tableName);
        if (table == null) {
            throw new RuntimeException("数据集不存在：" + id);
        }
        return table;
    }

    private DataQueryResult query(PostgisTable table, String id, String fields, boolean returnGeometry,
                                  String where, List<Object> args) {
        List<String> columns = table.selectColumns(fields);
        boolean withGeometry = returnGeometry && table.getShapeField() != null;
        List<String> selects = new ArrayList<>();
        for (String column : columns) {
            selects.add(PostgisWorkspace.quote(column));
        }
        if (withGeometry) {
            String shape = PostgisWorkspace.quote(table.getShapeField());
            selects.add(String.format("ST_AsText(%1$s), ST_XMin(%1$s), ST_YMin(%1$s), ST_XMax(%1$s), ST_YMax(%1$s)", shape));
        }
        if (selects.isEmpty()) {
            selects.add("null");
        }
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", selects))
                .append(" from ").append(table.getQualifiedName());
        if (where != null) {
            sql.append(" where ").append(where);
        }
        if (table.getOidFieldName() != null) {
            sql.append(" order by ").append(PostgisWorkspace.quote(table.getOidFieldName()));
        }

        List<FeatureResult> data = new ArrayList<>();
        try (PreparedStatement statement = table.getWorkspace().getConnection().prepareStatement(sql.toString())) {
            for (int i = 0; i < args.size(); i++) {
                statement.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> attributes = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        attributes.put(columns.get(i), JdbcCursor.toJavaValue(rs.getObject(i + 1)));
                    }
                    FeatureResult feature = new FeatureResult();
                    feature.setAttributes(attributes);
                    if (withGeometry) {
                        int at = columns.size() + 1;
                        String wkt = rs.getString(at);
                        feature.setGeometry(wkt);
                        if (wkt != null) {
                            ExtentDTO extent = new ExtentDTO();
                            extent.setXmin(rs.getDouble(at + 1));
                            extent.setYmin(rs.getDouble(at + 2));
                            extent.setXmax(rs.getDouble(at + 3));
                            extent.setYmax(rs.getDouble(at + 4));
                            feature.setExtent(extent);
                        }
                    }
                    data.add(feature);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("数据查询失败：" + e.getMessage(), e);
        }

        List<ReturnField> returnFields = new ArrayList<>();
        for (String column : columns) {
            Field field = table.getFields().find(column);
            returnFields.add(new ReturnField(column, field.getAliasName()));
        }
        DataQueryResult result = new DataQueryResult();
        result.setId(id);
        result.setName(table.getTableName());
        result.setAliasName(table.getAliasName());
        result.setFields(returnFields);
        result.setData(data);
        return result;
    }

    /** The object id text as the key column's type; null when it cannot be one (no row matches). */
    private static Object objectIdValue(Field oidField, String objectId) {
        if (objectId == null) {
            return null;
        }
        String text = objectId.trim();
        try {
            if (INTEGER_TYPES.contains(oidField.getTypeName())) {
                return Long.valueOf(text);
            }
            if (DECIMAL_TYPES.contains(oidField.getTypeName())) {
                return new BigDecimal(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return text;
    }
}
