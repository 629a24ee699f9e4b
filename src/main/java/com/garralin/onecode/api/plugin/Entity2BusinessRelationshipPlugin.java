/*
 * Imports a business dataset into a graph database as nodes, then links them to already coded
 * entity nodes through a relationship table, all as one import plugin task. initialize parses the
 * settings and decides overwrite mode, scanData announces a single unit with one vector, and
 * executeImport drives the work in order: it checks both code records, reads the relationship
 * table, optionally deletes earlier business nodes, loads node CSV batches, saves a code record,
 * then loads relationship CSV files. Rows are staged as UTF-8 CSV files under a temp path named by
 * a random UUID and handed to GraphDatabaseWriter for loading. One Neo4j driver is opened per
 * executeImport call and shared by both import steps, each of which opens its own session.
 */
package com.garralin.onecode.api.plugin;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.onecode.api.constants.RelationKeys;
import com.garralin.onecode.api.entity.CodeRecord;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;

/**
 * The plugin keeps state for one task: settingParams and overwrite are set by initialize and must
 * be in place before scanData or executeImport run, since both read settingParams without a null
 * check.
 */
public class Entity2BusinessRelationshipPlugin extends ImportPluginBase {
    /**
     * Row-level error messages beyond this count go only to the server log, not the task log; see
     * onImportDataLog.
     */
    protected final int maxErrorLogCount = 100;
    /**
     * Rows per CSV file. Node files are loaded as soon as one fills, while relationship files are
     * all written first and loaded afterwards.
     */
    protected final int batchCount = 100000;
    /**
     * Services are fetched from the Spring context when the plugin is constructed, so the context
     * must be running before an instance is created.
     */
    protected GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    protected DictionaryService dictionaryService = SpringContextUtil.getBean(DictionaryService.class);
    protected GraphDatabaseWriter graphDatabaseWriter = SpringContextUtil.getBean(GraphDatabaseWriter.class);

    protected CodeRecordService codeRecordService = SpringContextUtil.getBean(CodeRecordService.class);
    private Entity2BusinessRelSettingParams settingParams = null;
    /**
     * True when the duplicate strategy is Delete; this lets executeImport go ahead over an
     * existing business code record and delete that dataset's earlier nodes first.
     */
    private boolean overwrite = false;

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        settingParams = JSONObject.parseObject(settingParamsStr, Entity2BusinessRelSettingParams.class);
        overwrite = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
    }

    @Override
    public void scanData() {
        // Both dataset ids are parsed only to build the unit label, e.g. short names A and B with
        // years 2020 and 2021 give "A(2020)->B(2021)".
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(settingParams.getDatasetId());
        DatasetNameInfo bizDatasetNameInfo = new DatasetNameInfo(settingParams.getBizDatasetId());
        ImportUnit importUnit = new ImportUnit();
        importUnit.setName(String.format("%s(%s)->%s(%s)", datasetNameInfo.getShortName(), settingParams.getDataYear(), bizDatasetNameInfo.getShortName(), settingParams.getBizDataYear()));
        importUnit.setCode(datasetNameInfo.getShortName());
        importUnit.setPath("");

        ImportVector importVector = new ImportVector();
        importVector.setName(datasetNameInfo.getShortName());
        importVector.setPath("");
        // No path or dataset name is set, because executeImport reads everything from
        // settingParams rather than from the scanned vector.
        importVector.setDatasetName(null);

        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, Arrays.asList(importVector));
        onDataUnitScaned(args);
    }

    @Override
    public IImportData getImportData(Long dataId) {
        // Resolves the id through ImportVector's static lookup, matching the single vector that
        // scanData announces.
        return ImportVector.getImportData(dataId);
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        // The whole job counts as one item: total is 1, and success or fail is set to 1 only once
        // the outcome is known.
        ExecuteResultDetail executeResult = super.executeImport(importData);
        executeResult.setTotalCount(1L);
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);
        onDataProgress(1L, 0, 0);

        Driver graphDriver = null;
        try {
            //检查国土调查实体数据是否已导入
            CodeRecord dltbRecord = codeRecordService.getCodeRecord(settingParams.getDatasetId());
            // Relationships need the entity nodes to be present already, so the task stops when
            // the entity dataset has no code record.
            if (dltbRecord == null) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("国土调查实体数据未导入");
                onDataProgress(1, 0, 1);
                return executeResult;
            }
            CodeRecord bizRecord = codeRecordService.getCodeRecord(settingParams.getBizDatasetId());
            //检查业务数据是否已导入
            if (!overwrite && bizRecord != null) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("业务数据已存在");
                onDataProgress(1, 0, 1);
                return executeResult;
            }


            // The finally block closes this driver on every path, so each early return after this
            // point still releases it.
            graphDriver = graphDatabaseWriter.getNeo4jDriver(settingParams.getGraphDbKey());


            //提前读取时序关系表数据
            List<ChangeRow> changeRows = readChangeTable();
            // The relationship table is read before any deletion, so a missing or unreadable table
            // aborts the task while the earlier business nodes are still intact.
            if (overwrite) {
                graphDatabaseWriter.deleteNode(graphDriver, settingParams.getBizDatasetId());
            }
            //导入实体节点
            boolean importNodeSuccess = importEntityNode(executeResult, graphDriver);
            // Nothing was written, so return before the code record is saved; otherwise the
            // business dataset would be recorded as imported with no nodes behind it. The item
            // counts as failed.
            if (executeResult.getSuccessCount() <= 0) {
                // importEntityNode resets the success count to zero at its start and writes it
                // back only on normal completion, so an early return or an exception there also
                // ends up here.
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                onDataProgress(1, 0, 1);
                return executeResult;
            }
            //保存编码编号
            CodeRecord codeRecord = new CodeRecord();
            // The record is saved before relationships are loaded, so a later relationship failure
            // still leaves the business dataset recorded as coded.
            codeRecord.setDatasetId(settingParams.getBizDatasetId());
            codeRecord.setBizClassCode(settingParams.getBizCode());
            codeRecord.setDataYear(settingParams.getBizDataYear());
            codeRecord.setPreviousDatasetId(null);
            codeRecordService.saveCodeRecord(codeRecord);

            //导入业务关系
            boolean relationSuccess = importRelation(executeResult, graphDriver, changeRows);
            // Both steps must report success. Partial node failures still let relationships be
            // written, but the item is then marked failed.
            if (relationSuccess && importNodeSuccess) {
                executeResult.setSuccessCount(1L);
                executeResult.setFailCount(0L);
                executeResult.setSuccess(true);
                onDataProgress(1, 1, 0);
            } else {
                executeResult.setSuccessCount(0L);
                executeResult.setFailCount(1L);
                executeResult.setSuccess(false);
                onDataProgress(1, 0, 1);
            }
        } catch (Exception ex) {
            log.error("业务关系导入失败", ex);
            // Exceptions from the code record lookups, readChangeTable, deleteNode or the driver
            // end up here; only the fail count, flag and message are set.
            executeResult.setFailCount(1L);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("业务关系导入失败：%s", ex.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
        } finally {
            if (graphDriver != null) {
                graphDriver.close();
            }
        }
        return executeResult;
    }

    /**
     * Nothing to release here, because every workspace, cursor, session, writer and driver is
     * opened and closed within a single call.
     */
    @Override
    public void dispose() {

    }

    /**
     * Reads the OID, the entity id and, when present, the F_TBBH and F_TBMJ fields of every
     * business feature. It writes one node row per feature with a non-empty entity id into CSV
     * files of batchCount rows and loads each file as soon as it fills. The return value is true
     * only when no row failed.
     */
    private boolean importEntityNode(ExecuteResultDetail executeResult, Driver graphDriver) {
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);

        String datasetId = settingParams.getBizDatasetId();
        String dataYear = settingParams.getBizDataYear();
        String entityFieldName = settingParams.getBizEntityIdField();

        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter csvWriter = null;
        int successCount = 0;
        int failCount = 0;

        try {
            onImportDataLog(String.format("%s(%s)开始导入", datasetNameInfo.getShortName(), dataYear));

            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            IFeatureClass bizTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if (bizTable == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }
            // Without the entity id field no node could carry an EntityID, so the dataset is
            // rejected before any CSV is written.
            if (!bizTable.getFields().contains(entityFieldName)) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体标识码字段不存在：" + entityFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            session = graphDriver.session();

            //按批次创建csv文件
            String guid = UUID.randomUUID().toString();
            // The same guid names the directory and is passed to every load call, so each load
            // finds its batch file under that directory.
            String csvPath = graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);

            int fileIndex = 0;
            int entityCount = 0;
            int errorLogCount = 0;

            // One map is reused for every row. Keys are put in the same order each time because
            // hasTbbh and hasTbmj are fixed per dataset, and a LinkedHashMap keeps a key's first
            // position when it is put again, so keySet gives the same column list for every file.
            LinkedHashMap<String, String> nodePropertys = new LinkedHashMap<>();
            List<String> fields = new ArrayList<>();
            fields.add(bizTable.getOidFieldName());
            fields.add(entityFieldName);
            boolean hasTbbh = false;
            if (bizTable.getFields().contains(CodingConstants.F_TBBH)) {   //图斑编号字段存在
                fields.add(CodingConstants.F_TBBH);
                hasTbbh = true;
            }
            boolean hasTbmj = false;
            if (bizTable.getFields().contains(CodingConstants.F_TBMJ)) {   //图斑面积字段存在
                fields.add(CodingConstants.F_TBMJ);
                hasTbmj = true;
            }

            IQueryFilter filter = new QueryFilter();
            // Restricts the query to the OID, the entity id and the optional fields collected
            // above.
            filter.setSubFields(String.join(",", fields));
            cursor = bizTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                // A stop request throws to the outer catch, which fails the whole node import;
                // batches already loaded stay in the graph.
                if (isStopped()) {
                    throw new RuntimeException("任务已被中止");
                }
                try {
                    // Node ids join the dataset id and the object id, e.g. dataset id D with
                    // object id 42 gives D-42, so ids stay unique across datasets that share OIDs.
                    String nodeId = datasetId + "-" + feature.getObjectId();
                    String entityID = valueOf(feature, entityFieldName);
                    String tbmj = valueOf(feature, CodingConstants.F_TBMJ);
                    String tbbh = valueOf(feature, CodingConstants.F_TBBH);
                    // The continue still runs the finally block, which advances the cursor, so a
                    // skipped row does not stall the loop.
                    if (StringUtil.isEmpty(entityID)) {
                        onImportDataLog(feature.getObjectId() + "实体标识码为空", ++errorLogCount);
                        failCount++;
                        continue;
                    }
                    nodePropertys.put(CodingConstants.N_node_id, nodeId);
                    nodePropertys.put(CodingConstants.N_node_class, CodingConstants.TAG_BIZ);
                    nodePropertys.put(CodingConstants.N_EntityID, entityID);
                    nodePropertys.put(CodingConstants.N_node_name, settingParams.getBizCode());
                    nodePropertys.put(CodingConstants.N_year, dataYear);
                    nodePropertys.put(CodingConstants.N_ywlx, settingParams.getBizCode());
                    // Missing values become empty strings so that every row has the same columns.
                    if (hasTbmj)
                        nodePropertys.put(CodingConstants.N_tbmj, tbmj == null ? "" : tbmj);
                    if (hasTbbh)
                        nodePropertys.put(CodingConstants.N_tbbh, tbbh == null ? "" : tbbh);

                    // A new file is opened on the first row of each batch, and fileIndex numbers
                    // the files entity1, entity2 and so on.
                    if (csvWriter == null) {
                        fileIndex++;
                        File csvFile = new File(csvPath, "entity" + fileIndex + ".csv");
                        csvFile.createNewFile();
                        csvWriter = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8),
                                1024);
                    }
                    graphDatabaseWriter.appendEntityNode(csvWriter, nodePropertys);
                    // Reaching exactly batchCount rows triggers a load. With 100000, the 100000th
                    // appended row closes entity1.csv and loads it, and the writer is set to null
                    // so the next row starts entity2.csv.
                    if (++entityCount == batchCount) {
                        csvWriter.flush();
                        csvWriter.close();
                        csvWriter = null;
                        entityCount = 0;

                        // If the load fails, the batch's earlier rows count as failed too; the
                        // catch below counts this one.
                        try {
                            graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_BIZ, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
                        } catch (RuntimeException e) {
                            // With batchCount 100000, a failed load moves 99999 rows from success
                            // to fail and the catch adds this row, so the whole batch of 100000
                            // counts as failed while scanning goes on with a new file.
                            successCount -= batchCount - 1;
                            failCount += batchCount - 1;
                            throw e;
                        }
                    }
                    successCount++;
                } catch (Exception ex) {
                    log.error(feature.getObjectId() + "处理失败", ex);
                    onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount++;
                } finally {
                    // Advancing in finally keeps the loop moving after a failed or skipped row.
                    feature = cursor.nextFeature();
                }
            }
            //将余下的数据全部导入
            if (csvWriter != null) {
                csvWriter.flush();
                csvWriter.close();
                csvWriter = null;
                // Unlike the batch loads inside the loop, a failure here goes to the outer catch
                // and fails the whole node import.
                graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_BIZ, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
            }
            // The uniqueness constraint on node ids and the index are created only once something
            // was loaded. The index uses the dataset id as label and the EntityID property, and
            // checkIndexOnline is then called for that same pair.
            if (successCount > 0) {
                session.run(String.format("CREATE CONSTRAINT IF NOT EXISTS ON (n:`%s`) ASSERT n.%s IS UNIQUE", CodingConstants.TAG_BIZ, CodingConstants.N_node_id));
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)", datasetId, CodingConstants.N_EntityID));
                graphDatabaseWriter.checkIndexOnline(graphDriver, datasetId, CodingConstants.N_EntityID);
            }
            // Success means no row failed at all, and rows skipped for an empty entity id count as
            // failures.
            executeResult.setSuccess(failCount == 0);
            executeResult.setSuccessCount(successCount);
            executeResult.setFailCount(failCount);
            onImportDataLog(String.format("%s(%s)导入完成，成功%d条，失败%d条", datasetNameInfo.getShortName(), dataYear, successCount, failCount));
        } catch (Exception ex) {
            log.error(String.format("%s(%s)导入失败", datasetNameInfo.getShortName(), dataYear), ex);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("%s(%s)导入失败：%s", datasetNameInfo.getShortName(), dataYear, ex.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
            // A writer is still open here only when an exception interrupted a batch before it was
            // loaded.
            ObjectCloseUtil.close(csvWriter);
            if (session != null) {
                session.close();
            }
        }
        return executeResult.getSuccess();
    }

    /**
     * Writes one relationship row per ChangeRow into CSV files of batchCount rows, then loads
     * every file, linking entity ids of the entity dataset to entity ids of the business dataset.
     * Per-row errors are counted and logged. The success flag is set on executeResult and
     * returned, and it is true only when no row failed and every load finished.
     */
    private boolean importRelation(ExecuteResultDetail executeResult, Driver graphDriver, List<ChangeRow> changeRows) {
        Session session = null;
        BufferedWriter relationCsvWriter = null;
        int successCount = 0;
        int failCount = 0;
        int errorLogCount = 0;
        try {
            onImportDataLog("业务关系开始写入");

            String relationClass = null;
            String relationCode = settingParams.getBizRelationCode();
            String relationName = null;
            // Looks up the relationship code in the dictionary tree, whose children are classes
            // holding codes. The class whose code matches RelationKeys.CLASS_GTDC is skipped, and
            // break leaves only the inner loop, so when several classes hold the code the last one
            // scanned wins.
            DmDictValueDTO relationDictValue = dictionaryService.getDictionaryTree("ZRZY_YYGX");
            if (relationDictValue != null) {
                for (DmDictValueDTO dictValueDTO : relationDictValue.getChildren()) {
                    if (!RelationKeys.CLASS_GTDC.equalsIgnoreCase(dictValueDTO.getCode())) {
                        for (DmDictValueDTO dict : dictValueDTO.getChildren()) {
                            if (dict.getCode().equalsIgnoreCase(relationCode)) {
                                relationClass = dictValueDTO.getCode();
                                relationName = dict.getName();
                                break;
                            }
                        }
                    }
                }
            }
            // With no dictionary or no match, the code itself serves as both class and name.
            if (relationClass == null) {
                relationClass = relationCode;
                relationName = relationCode;
            }

            session = graphDriver.session();

            //每批次写入一个csv文件，全部写完后统一导入
            String guid = UUID.randomUUID().toString();
            String csvPath = graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);

            int relationFileIndex = 0;
            int relationCount = 0;

            LinkedHashMap<String, String> relationPropertys = new LinkedHashMap<>();
            for (ChangeRow changeRow : changeRows) {
                if (isStopped()) {
                    throw new RuntimeException("任务已被中止");
                }
                // Files are opened per batch as in node import, but none is loaded until all rows
                // have been written.
                if (relationCsvWriter == null) {
                    relationFileIndex++;
                    File csvFile = new File(csvPath, "relation" + relationFileIndex + ".csv");
                    csvFile.createNewFile();
                    relationCsvWriter = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8),
                            1024);
                }
                try {
                    // Each edge gets a fresh Hutool snowflake id. Name, class and code are the
                    // same for every row, and only mj varies.
                    relationPropertys.put(CodingConstants.E_edge_id, IdUtil.getSnowflakeNextIdStr());
                    relationPropertys.put(CodingConstants.E_edge_name, relationName);
                    relationPropertys.put(CodingConstants.E_edge_class, relationClass);
                    relationPropertys.put(CodingConstants.E_yygx, relationCode);
                    relationPropertys.put(CodingConstants.E_mj, changeRow.mj);
                    graphDatabaseWriter.appendEntityRelation(relationCsvWriter, changeRow.entityId, changeRow.bizEntityId, relationPropertys);
                    // This test uses >= where node import uses ==; with batchCount 100000 both
                    // close a file after its 100000th row.
                    if (++relationCount >= batchCount) {
                        relationCsvWriter.flush();
                        relationCsvWriter.close();
                        relationCsvWriter = null;
                        relationCount = 0;
                    }
                    successCount++;
                } catch (Exception e) {
                    log.error(changeRow.entityId + "处理失败", e);
                    onImportDataLog(changeRow.entityId + "处理失败", ++errorLogCount);
                    failCount++;
                }
            }

            // The last, partly filled file is closed so that it can be loaded with the rest.
            if (relationCsvWriter != null) {
                relationCsvWriter.flush();
                relationCsvWriter.close();
                relationCsvWriter = null;
                relationCount = 0;
            }
            // Files are loaded as relation1 through relationN, passing relationClass and both
            // dataset ids. An empty table leaves relationFileIndex at 0, so nothing is loaded.
            for (int i = 1; i <= relationFileIndex; i++) {
                graphDatabaseWriter.importEntityRelation(graphDriver, relationClass, settingParams.getDatasetId(), settingParams.getBizDatasetId(), relationPropertys.keySet(), guid, "relation" + i);
            }
            // The row counts stay local: only the log line reports them, and executeResult
            // receives just the success flag.
            boolean success = failCount == 0;
            executeResult.setSuccess(success);
            onImportDataLog(String.format("业务关系写入完成，成功%d条，失败%d条", successCount, failCount));

        } catch (Exception ex) {
            log.error("业务关系写入失败", ex);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage("业务关系写入失败：" + ex.getMessage());
            onImportDataLog(executeResult.getErrorMessage());
        } finally {
            ObjectCloseUtil.close(relationCsvWriter);
            if (session != null) {
                session.close();
            }
        }
        return executeResult.getSuccess();
    }

    /**
     * Reads the whole relationship table into memory. The configured path is resolved under the
     * upload directory, its parent is opened as a local file geodatabase, and its last segment is
     * used as the table name. Rows missing either entity id are skipped without logging, and any
     * failure is rethrown as a RuntimeException prefixed with the table setting.
     */
    private List<ChangeRow> readChangeTable() {
        IFeatureWorkspace workspace = null;
        ICursor cursor = null;
        try {
            Path tablePath = UploadPathConfig.getFullPath(settingParams.getRelationshipTable());
            String excelFile = tablePath.getParent().toString();
            String sheetName = tablePath.getFileName().toString();
            workspace = WorkspaceUtil.openLocalFileGeodatabase(excelFile);
            ITable table = workspace.openTable(sheetName);
            if (table == null) {
                throw new RuntimeException("打开时序关系表失败！");
            }
            List<ChangeRow> changeRows = new ArrayList<>();
            cursor = table.searchRow(null);
            IRow row = cursor.nextRow();
            while (row != null) {

                String entityid = valueOf(row, settingParams.getRelationDltbEntityIdField());
                if (StringUtil.isEmpty(entityid)) {
                    row = cursor.nextRow();
                    continue;
                }
                String bizEntityId = valueOf(row, settingParams.getRelationBizEntityIdField());
                if (StringUtil.isEmpty(bizEntityId)) {
                    row = cursor.nextRow();
                    continue;
                }
                // The column name match_type is fixed here, unlike the other columns, which come
                // from the settings.
                String relation = valueOf(row, "match_type");

                // The area value is kept as text and later written unchanged as the edge's mj
                // property.
                String mj = valueOf(row, settingParams.getRelationAreaField());

                ChangeRow changeRow = new ChangeRow();
                changeRow.entityId = entityid;
                changeRow.bizEntityId = bizEntityId;
                changeRow.relation = relation;
                changeRow.mj = mj;
                changeRows.add(changeRow);
                row = cursor.nextRow();
            }
            return changeRows;
        } catch (Exception ex) {
            throw new RuntimeException(settingParams.getRelationshipTable() + " 时序关系表读取失败：" + ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    /**
     * One row of the relationship table: entityId and bizEntityId come from the columns named in
     * the settings, relation comes from match_type, and mj comes from the area column.
     */
    static class ChangeRow {
        public String entityId;
        public String relation;
        public String bizEntityId;
        public String mj;
    }

    /**
     * Row-level log variant. Messages reach the task log only while errorLogCount is at most
     * maxErrorLogCount, so the 100th error is shown and the 101st goes only to the server log.
     * When there is no current import data item, everything goes to the server log.
     */
    protected void onImportDataLog(String logMsg, int errorLogCount) {
        if (currentImportData != null) {
            if (errorLogCount <= maxErrorLogCount) {
                ImportLogEventArgs args = new ImportLogEventArgs(
                        this, logMsg, TaskItemTypeEnum.TaskData, currentImportData.getId());
                onImportLog(args);
            } else {
                log.error(logMsg);
            }
        } else {
            log.error(logMsg);
        }
    }


    /**
     * Returns the field's value as text, or null when the value is null; callers treat null and
     * empty alike through StringUtil.isEmpty or by mapping null to an empty string.
     */
    private String valueOf(IRow row, String fld) {
        Object value = row.getValue(fld);
        return value == null ? null : value.toString();
    }
}
