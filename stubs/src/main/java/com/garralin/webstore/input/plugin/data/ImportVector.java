package com.garralin.webstore.input.plugin.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

/**
 * Stand-in for the platform's ImportVector: a vector data item. Each one gets an id when created;
 * once scanned (ImportPluginBase.onDataUnitScaned registers it) getImportData finds it by that id.
 */
@Data
public class ImportVector implements IImportData {

    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Map<Long, ImportVector> SCANNED = new ConcurrentHashMap<>();

    private final Long id = NEXT_ID.incrementAndGet();
    private String name;
    private String path;
    private String datasetName;

    /** The scanned vector with this id, or null. */
    public static IImportData getImportData(Long id) {
        return id == null ? null : SCANNED.get(id);
    }

    /** Called by the host when the vector is scanned. */
    public static void register(ImportVector vector) {
        SCANNED.put(vector.getId(), vector);
    }
}
