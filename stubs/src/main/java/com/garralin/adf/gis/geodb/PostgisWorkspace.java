package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.JdbcCursor;
import com.garralin.adf.gis.geodb.field.Field;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in implementation of IFeatureWorkspace over a PostGIS database, with one JDBC connection.
 * Reads run in one read transaction so that large results are fetched in batches; close()
 * commits and closes the connection. Table names are "table" (in the current schema) or
 * "schema.table", matched against the catalog (exact name first, then ignoring case).
 */
public class PostgisWorkspace implements IFeatureWorkspace {
    private static final int FETCH_SIZE = 1000;

    private final Connection connection;

    public PostgisWorkspace(String url, String userName, String password) {
        try {
            connection = DriverManager.getConnection(url, userName, password);
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException("数据库连接失败：" + e.getMessage(), e);
        }
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        PostgisTable table = describe(name);
        return table != null && table.getShapeField() != null ? table : null;
    }

    @Override
    public ITable openTable(String name) {
        return describe(name);
    }

    /** Runs the caller's SQL (a query) and returns its rows. */
    @Override
    public ICursor excuteQuerySql(String sql) {
        try {
            Statement statement = connection.createStatement();
            try {
                statement.setFetchSize(FETCH_SIZE);
                return new JdbcCursor(statement, statement.executeQuery(sql), null);
            } catch (SQLException e) {
                statement.close();
                throw e;
            }
        } catch (SQLException e) {
            throw failure("SQL执行失败：", e);
        }
    }

    @Override
    public void close() {
        try {
            if (!connection.isClosed()) {
                try {
                    connection.commit();
                } catch (SQLException e) {
                    connection.rollback();
                }
                connection.close();
            }
        } catch (SQLException ignored) {
            // the connection is being dropped anyway
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /** Runs a parameterised query and returns its rows; oidFieldName names the object id column. */
    public JdbcCursor openCursor(String sql, List<Object> args, String oidFieldName) {
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            try {
                statement.setFetchSize(FETCH_SIZE);
                for (int i = 0; i < args.size(); i++) {
                    statement.setObject(i + 1, args.get(i));
                }
                return new JdbcCursor(statement, statement.executeQuery(), oidFieldName);
            } catch (SQLException e) {
                statement.close();
                throw e;
            }
        } catch (SQLException e) {
            throw failure("查询失败：", e);
        }
    }

    /** The table's description from the catalog, or null when there is no such table or view. */
    public PostgisTable describe(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String schema = null;
        String table = name.trim();
        int dot = table.lastIndexOf('.');
        if (dot > 0) {
            schema = table.substring(0, dot);
            table = table.substring(dot + 1);
        }
        try {
            long oid;
            String schemaName;
            String tableName;
            String comment;
            try (PreparedStatement ps = connection.prepareStatement(
                    "select c.oid, n.nspname, c.relname, obj_description(c.oid, 'pg_class') from pg_class c"
                            + " join pg_namespace n on n.oid = c.relnamespace"
                            + " where c.relkind in ('r','v','m','p','f')"
                            + " and lower(n.nspname) = lower(coalesce(?::text, current_schema()))"
                            + " and lower(c.relname) = lower(?)"
                            + " order by (n.nspname = coalesce(?::text, current_schema()) and c.relname = ?) desc"
                            + " limit 1")) {
                ps.setString(1, schema);
                ps.setString(2, table);
                ps.setString(3, schema);
                ps.setString(4, table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    oid = rs.getLong(1);
                    schemaName = rs.getString(2);
                    tableName = rs.getString(3);
                    comment = rs.getString(4);
                }
            }

            List<Field> fields = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "select a.attname, t.typname, col_description(a.attrelid, a.attnum) from pg_attribute a"
                            + " join pg_type t on t.oid = a.atttypid"
                            + " where a.attrelid = ?::oid and a.attnum > 0 and not a.attisdropped order by a.attnum")) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        fields.add(new Field(rs.getString(1), rs.getString(2), rs.getString(3)));
                    }
                }
            }

            String oidField = null;
            try (PreparedStatement ps = connection.prepareStatement(
                    "select a.attname from pg_index i"
                            + " join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey)"
                            + " where i.indrelid = ?::oid and i.indisprimary"
                            + " order by array_position(i.indkey::int2[], a.attnum) limit 1")) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        oidField = rs.getString(1);
                    }
                }
            }

            String shapeField = null;
            int srid = 0;
            try (PreparedStatement ps = connection.prepareStatement(
                    "select f_geometry_column, srid from geometry_columns"
                            + " where f_table_schema = ? and f_table_name = ? order by f_geometry_column limit 1")) {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        shapeField = rs.getString(1);
                        srid = rs.getInt(2);
                    }
                }
            }
            if (shapeField != null && srid == 0) {
                // an unconstrained geometry column: take the SRID its data carries
                try (Statement st = connection.createStatement();
                     ResultSet rs = st.executeQuery("select ST_SRID(" + quote(shapeField) + ") from "
                             + quote(schemaName) + "." + quote(tableName)
                             + " where " + quote(shapeField) + " is not null limit 1")) {
                    if (rs.next()) {
                        srid = rs.getInt(1);
                    }
                }
            }
            return new PostgisTable(this, schemaName, tableName, comment, fields, oidField, shapeField, srid);
        } catch (SQLException e) {
            throw failure("读取表结构失败：", e);
        }
    }

    /** The spatial_ref_sys WKT (srtext) of an SRID, or null. */
    public String getSpatialReferenceWkt(int srid) {
        try (PreparedStatement ps = connection.prepareStatement("select srtext from spatial_ref_sys where srid = ?")) {
            ps.setInt(1, srid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw failure("读取坐标系失败：", e);
        }
    }

    /** An identifier quoted for SQL. */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Ends the failed transaction so that the workspace stays usable, and wraps the error. */
    RuntimeException failure(String message, SQLException e) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // the original error is what matters
        }
        return new RuntimeException(message + e.getMessage(), e);
    }
}
