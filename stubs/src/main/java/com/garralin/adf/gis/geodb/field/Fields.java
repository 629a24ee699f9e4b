package com.garralin.adf.gis.geodb.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's field set of a table: finds a column by name, ignoring case.
 */
public class Fields {
    private final List<Field> fields;

    public Fields(List<Field> fields) {
        this.fields = new ArrayList<>(fields);
    }

    /** The column of that name (case-insensitive), or null. */
    public IField findField(String name) {
        return find(name);
    }

    public boolean contains(String name) {
        return find(name) != null;
    }

    /** The column of that name (case-insensitive) with its details, or null. */
    public Field find(String name) {
        if (name == null) {
            return null;
        }
        String wanted = name.trim();
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(wanted)) {
                return field;
            }
        }
        return null;
    }

    public List<Field> list() {
        return new ArrayList<>(fields);
    }
}
