/*
 * Imports the features of one geodatabase dataset as entity nodes into a Neo4j graph database for
 * a given data year. initialize parses the settings and the duplicate strategy, and scanData
 * announces one data unit with a single vector item. executeImport checks for an existing record,
 * loads the entity class dictionary, opens the graph driver and hands the feature walk to
 * importEntityNode. That method writes node rows into numbered UTF-8 CSV files under a per-run
 * temporary directory, loads each file of up to 100000 rows through GraphDatabaseWriter, and then
 * indexes the dataset label. A record is saved only after at least one node was imported.
 */
package com.garralin.onecode.api.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.onecode.api.entity.CodeEntityClass;
import com.garralin.onecode.api.entity.CodeRecord;
import com.garralin.onecode.api.service.CodeEntityClassService;
import com.garralin.onecode.api.service.CodeRecordService;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.data.ImportVector;
import com.garralin.webstore.input.plugin.event.ImportLogEventArgs;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;

/**
 * 自然资源实体导入时序图数据库插件
 */
public class Entity2TimingNodePlugin extends ImportPluginBase {

    /**
     * 任务日志允许输出的最大错误数，超过后只写入系统日志
     */
    protected final int maxErrorLogCount = 100;
    /**
     * 单个CSV文件的最大容量数
     */
    protected final int batchCount = 100000;

    /**
     * These services are fetched from the Spring context when the plugin object is constructed,
     * not injected, so the context must already be running at that point.
     */
    protected GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    protected DictionaryService dictionaryService = SpringContextUtil.getBean(DictionaryService.class);
    protected GraphDatabaseWriter graphDatabaseWriter = SpringContextUtil.getBean(GraphDatabaseWriter.class);
    protected CodeEntityClassService codeEntityClassService = SpringContextUtil.getBean(CodeEntityClassService.class);
    protected CodeRecordService codeRecordService = SpringContextUtil.getBean(CodeRecordService.class);

    /**
     * 配置参数节点
     */
    private Entity2TimingNodeSettingParams settingParams = null;
    /**
     * Set once in initialize; when true, nodes already in the graph for this dataset are deleted
     * and an existing record no longer blocks the import.
     */
    private boolean overwrite = false;

    /**
     * 初始化
     * @param sourceParamsStr         数据源存储JSON
     * @param targetParamsStr         目标存储JSON
     * @param settingParamsStr        导入设置JSON
     */
    @Override
    public void initialize(
            String sourceParamsStr,
            String targetParamsStr,
            String settingParamsStr) {
        // 先进行一次参数初始化
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);

        // 执行自己的参数初始化
        settingParams = JSONObject.parseObject(settingParamsStr, Entity2TimingNodeSettingParams.class);

        // Only the Delete strategy turns on overwrite; every other strategy value leaves it false.
        overwrite = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy())
                == DataDuplicateStrategyEnum.Delete;
    }

    /**
     * 扫描数据
     */
    public void scanData() {
        // The dataset id is the one key here: the short name, the workspace key and the feature
        // class name used later are all derived from it.
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(settingParams.getDatasetId());

        // 数据单元
        ImportUnit importUnit = new ImportUnit();
        // The unit name combines the short name with the year, for example a short name A and year
        // 2020 give "A(2020)".
        importUnit.setName(String.format("%s(%s)", datasetNameInfo.getShortName(),
                settingParams.getDataYear()));
        importUnit.setCode(datasetNameInfo.getShortName());
        // Empty path and null dataset name are used because the data is read from a geodatabase
        // dataset, not from files.
        importUnit.setPath("");

        // 数据项
        ImportVector importVector = new ImportVector();
        importVector.setName(datasetNameInfo.getShortName());
        importVector.setPath("");
        importVector.setDatasetName(null);

        // 触发onDataUnitScaned事件
        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(
                this, importUnit, Arrays.asList(importVector));
        // Exactly one unit with one vector is reported, so each run has a single import item.
        onDataUnitScaned(args);
    }

    public IImportData getImportData(Long dataId) {
        // Delegates the id lookup to ImportVector's static method.
        return ImportVector.getImportData(dataId);
    }

    /**
     * 导入自然资源实体节点
     * @param importData 当前需要执行的数据项
     * @return 执行结果
     */
    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        ExecuteResultDetail executeResult = super.executeImport(importData);
        // The whole dataset counts as one item, so totals are 1 and the progress is reported as 1
        // total, 0 success, 0 fail before work starts.
        executeResult.setTotalCount(1L);
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);
        onDataProgress(1L, 0L, 0L);

        Driver neo4jDriver = null;

        try {
            // 检查本期数据是否存在
            CodeRecord currentRecord = codeRecordService.getCodeRecord(settingParams.getDatasetId());
            // Without overwrite, an existing record for this dataset ends the import as a failure
            // before the graph is touched.
            if (! overwrite && currentRecord != null) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("当期数据已存在");
                onImportDataLog(executeResult.getErrorMessage());
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            // 实体分类类型字典
            List<CodeEntityClass> entityClassList = codeEntityClassService.list();
            // Maps class code to class name; a duplicate code keeps the name from the last list
            // entry.
            Map<String, String> classNameMap = new HashMap<>();
            for (CodeEntityClass entityClass: entityClassList) {
                classNameMap.put(entityClass.getCode(), entityClass.getName());
            }
            // An empty dictionary would make every feature fail its class lookup, so the import
            // stops here.
            if (classNameMap.size() == 0) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("未配置实体分类");
                onImportDataLog(executeResult.getErrorMessage());
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            neo4jDriver = graphDatabaseWriter.getNeo4jDriver(settingParams.getGraphDbKey());
            // The driver is opened per import and closed in the finally block, so every early
            // return below also releases it.
            graphDatabaseWriter.addGraphIndex(neo4jDriver);

            boolean importNodeSuccess = true;
            if (overwrite) {
                // Removes this dataset's earlier nodes before re-import so they are not
                // duplicated.
                graphDatabaseWriter.deleteNode(neo4jDriver, settingParams.getDatasetId());
            }
            boolean currentSuccess;

            // 导入自然资源实体
            currentSuccess = importEntityNode(executeResult, neo4jDriver, classNameMap);
            // importEntityNode returns false when any feature failed or the table checks failed;
            // its success and fail counts are left in executeResult.
            importNodeSuccess = importNodeSuccess && currentSuccess;
            // If no feature was imported, no record is saved and the item counts as failed. This
            // also covers a failed table or field check.
            if(executeResult.getSuccessCount() <= 0) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            /*************************保存当期档案记录*************************/
            CodeRecord codeRecord = new CodeRecord();
            codeRecord.setDatasetId(settingParams.getDatasetId()); //当期数据集为最新数据集（注意..必须要先导完关系，然后再保存档案记录）
            codeRecord.setBizClassCode(settingParams.getBizCode());
            codeRecord.setDataYear(settingParams.getDataYear());
            codeRecord.setPreviousDatasetId(null); //前期数据集
            // The record is saved even when some features failed, as long as at least one
            // succeeded.
            codeRecordService.saveCodeRecord(codeRecord);

            // Once the record exists, the item counts from importEntityNode are replaced by a
            // single item result: 1 success or 1 failure.
            if (importNodeSuccess) {
                // 统计信息
                executeResult.setSuccessCount(1L);
                executeResult.setFailCount(0L);
                executeResult.setSuccess(true);
                onDataProgress(1L, 1L, 0L);
            }
            else {
                executeResult.setSuccessCount(0L);
                executeResult.setFailCount(1L);
                executeResult.setSuccess(false);
                onDataProgress(1L, 0L, 1L);
            }

        } catch (Exception e) {
             // Any exception marks the item failed and returns; the finally block still closes the
             // driver.
             log.error("时序关系导入失败", e);
            executeResult.setFailCount(1L);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("时序关系导入失败：%s", e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
            return executeResult;
        } finally {
            if (neo4jDriver != null) neo4jDriver.close();
        }

        return executeResult;
    }

    /**
     * Holds nothing to release: the driver, session, cursor, workspace and writer are all closed
     * inside each import.
     */
    public void dispose() {

    }

    /**
     * 分批次导入实体节点
     * @param executeResult   统计信息
     * @param graphDriver     图数据库引擎
     * @param classNameMap       实体分类
     */
    private boolean importEntityNode(
            ExecuteResultDetail executeResult,
            Driver graphDriver,
            Map<String, String> classNameMap) {
        // Counts are reset here because executeImport reads successCount after this call to decide
        // whether to save the record.
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);

        String datasetId = settingParams.getDatasetId();
        String dataYear = settingParams.getDataYear();
        String entityFieldName = settingParams.getEntityIdField();
        String entityClassCodeFieldName = settingParams.getEntityClassCodeField();
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);

        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter csvWriter = null;

        int successCount = 0;
        int failCount = 0;

        try {
            onImportDataLog(
                    String.format("%s(%s)开始导入", datasetNameInfo.getShortName(), dataYear));

            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            // The same feature class is queried for field checks and for the feature cursor below.
            IFeatureClass dltbTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if (dltbTable == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            // 编码字段是否存在
            IField entityClassCodeField = dltbTable.getFields().findField(entityClassCodeFieldName);
            if (entityClassCodeField == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体分类代码字段不存在：" + entityClassCodeFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            // 实体标识码字段是否存在
            if (! dltbTable.getFields().contains(entityFieldName)) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体标识码字段不存在：" + entityFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            session = graphDriver.session();

            // The guid names a fresh temporary directory for this run; each batch file name is
            // passed with it so the graph loader can find the file.
            String guid = UUID.randomUUID().toString();
            String csvPath = graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);
            int fileIndex = 0;

            int entityCount = 0;
            int errorLogCount = 0;
            String entity_class = null;
            // One map is reused for every feature; all keys are put each time so old values are
            // overwritten, and the insertion order stays fixed so the key set passed to the loader
            // matches the written column order.
            LinkedHashMap<String, String> nodePropertys = new LinkedHashMap<>();

            // Only these fields are fetched: the object id, entity id, class code and BSM always,
            // and the other ones only when the table has them.
            List<String> fields = new ArrayList<>();
            fields.add(dltbTable.getOidFieldName());
            fields.add(entityFieldName);
            fields.add(entityClassCodeFieldName);
            fields.add(CodingConstants.F_BSM);
            if (dltbTable.getFields().contains(CodingConstants.F_TBMJ)) fields.add(CodingConstants.F_TBMJ);
            if (dltbTable.getFields().contains(CodingConstants.F_DLBM)) fields.add(CodingConstants.F_DLBM);
            if (dltbTable.getFields().contains(CodingConstants.F_TBBH)) fields.add(CodingConstants.F_TBBH);
            String zldwdmField = "zldwdm";
            if (dltbTable.getFields().contains(zldwdmField)) fields.add(zldwdmField);

            IQueryFilter filter = new QueryFilter();
            filter.setSubFields(String.join(",", fields));
            cursor = dltbTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                // The stop check sits outside the per-feature try, so the exception reaches the
                // outer catch and ends the whole import with false.
                if (isStopped()) {
                    throw new RuntimeException("任务已被中止");
                }

                try {
                    // The node id joins the dataset id, a hyphen and the object id, so it is
                    // unique within the dataset.
                    String node_id = datasetId + "-" + feature.getObjectId();
                    String entity_class_code = valueOf(feature, entityClassCodeFieldName);
                    String dlbm = valueOf(feature, CodingConstants.F_DLBM);
                    String bsm = valueOf(feature, CodingConstants.F_BSM);
                    String tbmj = valueOf(feature, CodingConstants.F_TBMJ);
                    String tbbh = valueOf(feature, CodingConstants.F_TBBH);
                    String entity_id = valueOf(feature, entityFieldName);
                    String xzqdm = null;
                    String zldwdm = valueOf(feature, zldwdmField);
                    // The region code is the first 6 characters of zldwdm, or of BSM if zldwdm is
                    // shorter than 6 or empty; for example a 12-character zldwdm gives its first 6
                    // characters, and if both are too short the code stays null.
                    if (StringUtil.isNotEmpty(zldwdm) && zldwdm.length() >= 6) xzqdm = zldwdm.substring(0, 6);
                    else if (StringUtil.isNotEmpty(bsm) && bsm.length() >= 6) xzqdm = bsm.substring(0, 6);
                    // A continue here still runs the finally block below, which moves the cursor
                    // on, so skipped features do not loop forever.
                    if (StringUtil.isEmpty(entity_class_code)) {
                        onImportDataLog(feature.getObjectId() + "实体分类代码为空", ++errorLogCount);
                        failCount ++;
                        continue;
                    }
                    if (StringUtil.isEmpty(entity_id)) {
                        onImportDataLog(feature.getObjectId() + "实体标识码为空", ++errorLogCount);
                        failCount ++;
                        continue;
                    }

                    entity_class = entity_class_code;
                    String entity_class_name = classNameMap.get(entity_class_code);
                    if (StringUtil.isEmpty(entity_class_name)) {
                        onImportDataLog(feature.getObjectId() + "-" +
                                entity_class + " 未匹配到实体分类代码", ++errorLogCount);
                        failCount ++;
                        continue;
                    }
                    String codeType = "01";

                    nodePropertys.put(CodingConstants.N_node_id, node_id);
                    nodePropertys.put(CodingConstants.N_node_class, CodingConstants.TAG_ENTITY);
                    nodePropertys.put(CodingConstants.N_node_name, entity_class_name);
                    nodePropertys.put(CodingConstants.N_EntityID, entity_id);
                    nodePropertys.put(CodingConstants.N_EntityClass, entity_class);
                    nodePropertys.put(CodingConstants.N_year, dataYear);
                    nodePropertys.put(CodingConstants.N_xzqdm, xzqdm);
                    nodePropertys.put(CodingConstants.N_ywlx, settingParams.getBizCode());
                    nodePropertys.put(CodingConstants.N_bsm, bsm);
                    nodePropertys.put(CodingConstants.N_dlbm, dlbm);
                    nodePropertys.put(CodingConstants.N_tbmj, tbmj);
                    nodePropertys.put(CodingConstants.N_tbbh, tbbh);
                    nodePropertys.put(CodingConstants.N_code_type, codeType);

                    // Writers are opened lazily, so a file exists only when a valid row is ready;
                    // files are numbered from 1 as entity1.csv, entity2.csv and so on.
                    if (csvWriter == null) {
                        fileIndex ++;
                        File csvFile = new File(csvPath, "entity" + fileIndex + ".csv");
                        csvFile.createNewFile();
                        csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile),
                                StandardCharsets.UTF_8), 1024);
                    }

                    graphDatabaseWriter.appendEntityNode(csvWriter, nodePropertys);

                    entityCount ++;
                    // With batchCount 100000, the 100000th row closes and loads the file;
                    // successCount is only raised after the load, which is why the earlier rows
                    // number batchCount - 1.
                    if (entityCount == batchCount) {
                        csvWriter.flush();
                        csvWriter.close();
                        csvWriter = null;
                        entityCount = 0;

                        // The writer must be flushed and closed before the import so that the
                        // graph loader sees the complete file. If the load fails, the batch's
                        // earlier rows count as failed too; the catch below counts this one.
                        try {
                            graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
                        } catch (RuntimeException e) {
                            successCount -= batchCount - 1;
                            failCount += batchCount - 1;
                            // The rethrown exception is caught by the per-feature catch, which
                            // counts it and continues, so a failed batch does not end the loop.
                            throw e;
                        }
                    }

                    successCount ++;
                }
                catch (Exception e) {
                    log.error(feature.getObjectId() + "处理失败", e);
                    onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount ++;
                }
                finally {
                    feature = cursor.nextFeature();
                }
            }

            // Loads the last partial batch; fileIndex still names the file just written. A failure
            // here goes to the outer catch, which leaves successCount at 0 in executeResult.
            if (csvWriter != null) {
                csvWriter.flush();
                csvWriter.close();
                csvWriter = null;
                graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
            }

            if (successCount > 0) {
                // The dataset id serves as the node label, so the index covers only this dataset's
                // nodes on the entity id property.
                String sql = String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)", datasetId, CodingConstants.N_EntityID);
                session.run(sql);
                graphDatabaseWriter.checkIndexOnline(graphDriver, datasetId, CodingConstants.N_EntityID);
            }

            // 成功量
            executeResult.setSuccess(failCount == 0);
            executeResult.setSuccessCount(successCount);
            executeResult.setFailCount(failCount);
            onImportDataLog(
                    String.format("%s(%s)导入完成，成功%d条，失败%d条",
                            datasetNameInfo.getShortName(),
                            dataYear,
                            successCount,
                            failCount));
            return executeResult.getSuccess();
        }
        catch (Exception e) {
            log.error(
                    String.format("%s(%s)导入失败",
                            datasetNameInfo.getShortName(),
                            dataYear), e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("%s(%s)导入失败：%s",
                    datasetNameInfo.getShortName(),
                    dataYear,
                    e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
            return false;
        }
        finally {
            // The writer may still be open if an exception came mid-batch, so it is closed here
            // along with the cursor, workspace and session.
            if (cursor != null) cursor.release();
            if (workspace != null) workspace.close();
            ObjectCloseUtil.close(csvWriter);

            if (session != null) session.close();
        }
    }

    /**
     * 输出日志
     * @param logMsg         日志信息
     * @param errorLogCount  当前输出的日志计数
     */
    private void onImportDataLog(String logMsg, int errorLogCount) {
        // Errors reach the task log only while a current import item exists and the count is at
        // most 100; for example the 101st error goes only to the system log.
        if (currentImportData != null && errorLogCount <= maxErrorLogCount) {
            ImportLogEventArgs args = new ImportLogEventArgs(
                    this,
                    logMsg,
                    TaskItemTypeEnum.TaskData,
                    currentImportData.getId());
            onImportLog(args);
        }
        else {
            log.error(logMsg);
        }
    }

    /**
     * A null field value stays null rather than becoming the text "null", so the empty checks in
     * the loop catch it.
     */
    private String valueOf(IRow row, String fld) {
        Object value = row.getValue(fld);
        return value == null ? null : value.toString();
    }
}
