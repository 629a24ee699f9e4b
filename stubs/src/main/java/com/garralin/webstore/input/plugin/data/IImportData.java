package com.garralin.webstore.input.plugin.data;

/** Stand-in for the platform's IImportData: one scanned data item of an import task. */
public interface IImportData {

    Long getId();
}
