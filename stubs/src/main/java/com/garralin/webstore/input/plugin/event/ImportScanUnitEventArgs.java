package com.garralin.webstore.input.plugin.event;

import java.util.List;

import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.ImportUnit;

import lombok.Getter;

/** Stand-in for the platform's ImportScanUnitEventArgs: a unit and the data items scanned in it. */
@Getter
public class ImportScanUnitEventArgs {

    private final Object sender;
    private final ImportUnit unit;
    private final List<? extends IImportData> dataList;

    public ImportScanUnitEventArgs(Object sender, ImportUnit unit, List<? extends IImportData> dataList) {
        this.sender = sender;
        this.unit = unit;
        this.dataList = dataList;
    }
}
