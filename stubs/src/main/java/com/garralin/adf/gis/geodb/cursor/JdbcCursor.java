package com.garralin.adf.gis.geodb.cursor;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.postgresql.util.PGobject;

/**
 * Stand-in implementation of ICursor/IFeatureCursor over a JDBC result set. Each row's values keep
 * their JDBC types (PostgreSQL objects such as json become their text, arrays Java arrays).
 * release() closes the result set and its statement.
 */
public class JdbcCursor implements ICursor, IFeatureCursor {
    private final Statement statement;
    private final ResultSet resultSet;
    private final String oidFieldName;
    private final String[] labels;

    public JdbcCursor(Statement statement, ResultSet resultSet, String oidFieldName) throws SQLException {
        this.statement = statement;
        this.resultSet = resultSet;
        this.oidFieldName = oidFieldName;
        ResultSetMetaData meta = resultSet.getMetaData();
        this.labels = new String[meta.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = meta.getColumnLabel(i + 1);
        }
    }

    @Override
    public IRow nextRow() {
        return next();
    }

    @Override
    public IFeature nextFeature() {
        return next();
    }

    private Row next() {
        try {
            if (!resultSet.next()) {
                return null;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < labels.length; i++) {
                values.put(labels[i], toJavaValue(resultSet.getObject(i + 1)));
            }
            Object oid = null;
            if (oidFieldName != null) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(oidFieldName)) {
                        oid = entry.getValue();
                        break;
                    }
                }
            }
            return new Row(values, oid);
        } catch (SQLException e) {
            throw new RuntimeException("读取数据失败：" + e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        try {
            resultSet.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
        try {
            statement.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
    }

    /** A JDBC value as a plain Java value: PGobject as its text, SQL arrays as Java arrays. */
    public static Object toJavaValue(Object value) throws SQLException {
        if (value instanceof PGobject) {
            return ((PGobject) value).getValue();
        }
        if (value instanceof Array) {
            return ((Array) value).getArray();
        }
        return value;
    }
}
