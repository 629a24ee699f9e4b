package com.garralin.webstore.input.plugin.params;

/** Stand-in for the platform's IImportParams: marker for the parameter objects a plug-in parses from JSON. */
public interface IImportParams {
}
