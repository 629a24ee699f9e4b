package com.garralin.webstore.input.plugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.ImportVector;
import com.garralin.webstore.input.plugin.event.ImportLogEventArgs;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;

/**
 * Stand-in for the platform's ImportPluginBase: the base of an import plug-in. The host calls
 * initialize, scanData, executeImport for each scanned item and dispose; the plug-in reports
 * scanned units, progress and log lines through the on* methods, which reach the host's Listener.
 */
public abstract class ImportPluginBase {

    /** What the host hears from a plug-in. */
    public interface Listener {
        void onDataUnitScaned(ImportScanUnitEventArgs args);

        void onDataProgress(long totalCount, long successCount, long failCount);

        void onImportLog(ImportLogEventArgs args);
    }

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** The source JSON parsed by initialize. */
    protected ImportSourceParams sourceParams;

    /** The item executeImport is working on. */
    protected IImportData currentImportData;

    private final List<IImportData> scannedData = new ArrayList<>();
    private volatile boolean stopped;
    private Listener listener;

    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        ImportSourceParams params = sourceParamsStr == null || sourceParamsStr.trim().isEmpty()
                ? null : JSON.parseObject(sourceParamsStr, ImportSourceParams.class);
        sourceParams = params != null ? params : new ImportSourceParams();
    }

    public abstract void scanData();

    public abstract IImportData getImportData(Long dataId);

    public ExecuteResultDetail executeImport(IImportData importData) {
        currentImportData = importData;
        return new ExecuteResultDetail();
    }

    public abstract void dispose();

    protected void onDataUnitScaned(ImportScanUnitEventArgs args) {
        for (IImportData data : args.getDataList()) {
            if (data instanceof ImportVector) {
                ImportVector.register((ImportVector) data);
            }
            scannedData.add(data);
        }
        if (listener != null) listener.onDataUnitScaned(args);
    }

    protected void onDataProgress(long totalCount, long successCount, long failCount) {
        if (listener != null) listener.onDataProgress(totalCount, successCount, failCount);
    }

    /** A log line for the current item. */
    protected void onImportDataLog(String message) {
        Long dataId = currentImportData == null ? null : currentImportData.getId();
        onImportLog(new ImportLogEventArgs(this, message, TaskItemTypeEnum.TaskData, dataId));
    }

    protected void onImportLog(ImportLogEventArgs args) {
        if (listener != null) listener.onImportLog(args);
        else log.info(args.getMessage());
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Asks the plug-in to stop; it sees this through isStopped. */
    public void stop() {
        stopped = true;
    }

    /** The items scanned so far, in order. */
    public List<IImportData> getScannedData() {
        return new ArrayList<>(scannedData);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
