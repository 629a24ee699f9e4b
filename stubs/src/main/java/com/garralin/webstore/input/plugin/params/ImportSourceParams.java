package com.garralin.webstore.input.plugin.params;

import lombok.Data;

/**
 * Stand-in for the platform's source parameters: ImportPluginBase.initialize parses the source JSON
 * into it, e.g. {"dataDuplicateStrategy":"Delete"}.
 */
@Data
public class ImportSourceParams implements IImportParams {

    /** Name of a DataDuplicateStrategyEnum constant; null or unknown means no strategy. */
    private String dataDuplicateStrategy;
}
