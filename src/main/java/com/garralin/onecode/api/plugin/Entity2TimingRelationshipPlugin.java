/*
 * Imports one year's entities, and the change links from the previous year's entities, into a
 * graph database. initialize reads the settings and the duplicate strategy, and scanData reports
 * one import unit. executeImport then reads the change table into a map keyed by current entity
 * id. It loads the previous dataset's entities when needed, then the current dataset's entities,
 * saves a code record, and finally writes previous-to-current relationships. Entities and
 * relationships are staged in batched UTF-8 CSV files under a temp folder and handed to
 * GraphDatabaseWriter for bulk loading. Each step resets and rewrites the shared
 * ExecuteResultDetail, so executeImport reads its counts right after each call.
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
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.onecode.api.constants.RelationKeys;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;

public class Entity2TimingRelationshipPlugin extends ImportPluginBase {

    protected final int maxErrorLogCount = 100; //最大的错误日志数
    /**
     * Rows per staged CSV file. Entity files are loaded into the graph as soon as they reach
     * exactly this many rows; relation files are only rotated here and loaded at the end.
     */
    protected final int batchCount = 100000;

    /**
     * These collaborators are fetched through SpringContextUtil when the plugin instance is
     * created, so the application context must already be available at that point.
     */
    protected GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    protected DictionaryService dictionaryService = SpringContextUtil.getBean(DictionaryService.class);
    protected GraphDatabaseWriter graphDatabaseWriter = SpringContextUtil.getBean(GraphDatabaseWriter.class);
    protected CodeEntityClassService codeEntityClassService = SpringContextUtil.getBean(CodeEntityClassService.class);
    protected CodeRecordService codeRecordService = SpringContextUtil.getBean(CodeRecordService.class);
    /**
     * Stays null until initialize runs; every other method dereferences it, so initialize must
     * come first.
     */
    private Entity2TimingRelSettingParams settingParams = null;
    /**
     * True only for the Delete duplicate strategy. In that case existing graph nodes for a dataset
     * are deleted before it is reloaded, and an existing current record does not block the run.
     */
    private boolean overwrite = false;

    /**
     * These three values are written as the class, code and name properties of every relationship
     * edge produced by importRelation.
     */
    private String relationClass = RelationKeys.CLASS_GTDC;
    private String relationCode = RelationKeys.RELATION_NDBG;
    private String relationName = "年度变更";

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        // The base class must initialize first, because sourceParams is read on the next lines to
        // pick the duplicate strategy.
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        this.settingParams = JSONObject.parseObject(settingParamsStr, Entity2TimingRelSettingParams.class);
        this.overwrite = DataDuplicateStrategyEnum.getByValue(this.sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
    }

    /**
     * Reports exactly one unit holding one vector, named "previous(previousYear)->current(year)"
     * from the two datasets' short names and years. The actual data is located later from
     * settingParams, so the vector's path and dataset name are left blank.
     */
    public void scanData() {
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(settingParams.getDatasetId());
        DatasetNameInfo predatasetNameInfo = new DatasetNameInfo(settingParams.getPreviousDatasetId());

        ImportUnit importUnit = new ImportUnit();
        importUnit.setName(String.format("%s(%s)->%s(%s)", predatasetNameInfo.getShortName(), settingParams.getPreviousDataYear(),
                datasetNameInfo.getShortName(), settingParams.getDataYear()));
        importUnit.setCode(datasetNameInfo.getShortName());
        importUnit.setPath("");

        ImportVector importVector = new ImportVector();
        importVector.setName(datasetNameInfo.getShortName());
        importVector.setPath("");
        importVector.setDatasetName(null);

        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, Arrays.asList(importVector));
        this.onDataUnitScaned(args);
    }

    public IImportData getImportData(Long dataId) {
        // Resolves the import data through ImportVector's static lookup by id.
        return ImportVector.getImportData(dataId);
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        ExecuteResultDetail executeResult = super.executeImport(importData);
        executeResult.setTotalCount(1L);
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);
        this.onDataProgress(1L, 0L, 0L);

        Driver graphDriver = null;
        try {
            // Without overwrite, an existing record for the current dataset means it was already
            // imported, so the run stops as failed.
            CodeRecord currentRecord = codeRecordService.getCodeRecord(settingParams.getDatasetId());
            if (!overwrite && currentRecord != null) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("当期数据已存在");
                onImportDataLog(executeResult.getErrorMessage());
                this.onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            // Maps each entity class code to its name. The name becomes the node name, and
            // features whose code is missing from the map are rejected; an empty configuration
            // aborts the run.
            List<CodeEntityClass> entityClassList = codeEntityClassService.list();
            Map<String, String> classNameMap = new HashMap<>();
            for (CodeEntityClass entityClass : entityClassList) {
                classNameMap.put(entityClass.getCode(), entityClass.getName());
            }
            if (classNameMap.size() == 0) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("未配置实体分类");
                onImportDataLog("未配置实体分类");
                this.onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            // A fresh driver is opened for each run and closed in the finally block on every path,
            // early returns included.
            graphDriver = graphDatabaseWriter.getNeo4jDriver(settingParams.getGraphDbKey());
            graphDatabaseWriter.addGraphIndex(graphDriver);
            // The change table is read before any node is written, so a bad table fails the run
            // through the catch below without touching the graph.
            Map<String, List<ChangeRow>> changeRowMap = readChangeTable();
            boolean importNodeSuccess = true;
            CodeRecord previousRecord = codeRecordService.getCodeRecord(settingParams.getPreviousDatasetId());
            // The previous dataset is loaded when it has no record, or when overwriting and its
            // record has no predecessor of its own. A previous dataset that itself links back to
            // an earlier one is left as is, even in overwrite mode.
            if (previousRecord == null || (overwrite && StringUtil.isEmpty(previousRecord.getPreviousDatasetId()))) {
                // 如果是覆盖导入 则先删除历史图谱节点数据
                if (overwrite) {
                    graphDatabaseWriter.deleteNode(graphDriver, settingParams.getPreviousDatasetId());
                }
                // 上期在海量表中不存在，先导入上期数据
                importNodeSuccess = importEntityNode(executeResult, graphDriver, classNameMap, false, changeRowMap);
                // importEntityNode resets the counts, so zero here means no previous entity was
                // written, and the run stops as failed before any record is saved.
                if (executeResult.getSuccessCount() <= 0) {
                    executeResult.setSuccess(false);
                    executeResult.setFailCount(1L);
                    this.onDataProgress(1L, 0L, 1L);
                    return executeResult;
                }

                // The previous dataset's record gets no predecessor id, marking it as the start of
                // the chain.
                CodeRecord codeRecord = new CodeRecord();
                codeRecord.setDatasetId(settingParams.getPreviousDatasetId());
                codeRecord.setBizClassCode(settingParams.getBizCode());
                codeRecord.setDataYear(settingParams.getPreviousDataYear());
                codeRecord.setPreviousDatasetId(null);

                codeRecordService.saveCodeRecord(codeRecord);
            }

            // 1.如果是覆盖导入 则先删除历史图谱节点数据
            if (overwrite) {
                graphDatabaseWriter.deleteNode(graphDriver, settingParams.getDatasetId());
            }
            // 2.导入当期数据
            boolean success = importEntityNode(executeResult, graphDriver, classNameMap, true, changeRowMap);
            // Row-level failures in either node pass turn importNodeSuccess false, yet the run
            // still goes on to write the record and the relations.
            importNodeSuccess = importNodeSuccess && success;
            // importEntityNode reset the counts, so this value reflects only the current dataset's
            // pass.
            if (executeResult.getSuccessCount() <= 0) {
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                this.onDataProgress(1L, 0L, 1L);
                return executeResult;
            }
            //3.记录入海量数据库
            {
                CodeRecord codeRecord = new CodeRecord();
                codeRecord.setDatasetId(settingParams.getDatasetId());
                codeRecord.setBizClassCode(settingParams.getBizCode());
                codeRecord.setDataYear(settingParams.getDataYear());
                codeRecord.setPreviousDatasetId(settingParams.getPreviousDatasetId());

                codeRecordService.saveCodeRecord(codeRecord);
            }
            // 4.导入关联关系
            success = importRelation(executeResult, graphDriver, changeRowMap);
            // Success needs zero failed rows in every node pass and in the relation pass.
            if (success && importNodeSuccess) {
                executeResult.setSuccessCount(1L);
                executeResult.setFailCount(0L);
                executeResult.setSuccess(true);
                this.onDataProgress(1L, 1L, 0L);
            } else {
                executeResult.setSuccessCount(0L);
                executeResult.setFailCount(1L);
                executeResult.setSuccess(false);
                this.onDataProgress(1L, 0L, 1L);
            }
        } catch (Exception e) {
            // Exceptions from the change table, the driver, the record service or index creation
            // end up here; the success count keeps whatever the last completed step set.
            log.error("时序关系导入失败", e);
            executeResult.setFailCount(1L);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("时序关系导入失败：%s", e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
        } finally {
            if (graphDriver != null)
                graphDriver.close();
        }

        return executeResult;
    }

    /**
     * Nothing is held between calls, since each method releases its own cursor, workspace, writer
     * and session.
     */
    public void dispose() {
    }

    /**
     * One row of the change table: entityId is the current entity id used as the map key, and
     * pentityId is the previous entity it derives from.
     */
    static class ChangeRow {
        public String entityId;
        public String relation;  //流转方向
        public String mj;        //流转面积
        public String pentityId;
    }

    /**
     * Picks the dataset, year and field names for either the current or the previous pass, and
     * writes one graph node per valid feature. It returns executeResult's success flag, which is
     * true only when no row failed; validation failures return false with both counts at zero.
     */
    private boolean importEntityNode(ExecuteResultDetail executeResult, Driver graphDriver, Map<String, String> classNameMap,
                                     boolean isCurrentDataset, Map<String, List<ChangeRow>> changeRowMap) {
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);

        String datasetId;
        String dataYear;
        String entityFieldName;
        String entityClassCodeFieldName;
        if (isCurrentDataset) {
            datasetId = settingParams.getDatasetId();
            dataYear = settingParams.getDataYear();
            entityFieldName = settingParams.getEntityIdField();
            entityClassCodeFieldName = settingParams.getEntityClassCodeField();
        } else {
            datasetId = settingParams.getPreviousDatasetId();
            dataYear = settingParams.getPreviousDataYear();
            entityFieldName = settingParams.getPreviousEntityIdField();
            entityClassCodeFieldName = settingParams.getPreviousEntityClassCodeField();
        }

        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter csvWriter = null;
        int successCount = 0;
        int failCount = 0;
        try {
            onImportDataLog(String.format("%s(%s)开始导入", datasetNameInfo.getShortName(),dataYear));
            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            IFeatureClass dltbTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if (dltbTable == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }
            IField entityClassCodeField = dltbTable.getFields().findField(entityClassCodeFieldName);
            if (entityClassCodeField == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体分类代码字段不存在：" + entityClassCodeFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }
            if (!dltbTable.getFields().contains(entityFieldName)) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体标识码字段不存在：" + entityFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }


            session = graphDriver.session();
            // A random guid gives each pass its own temp folder, so CSV files from the two passes
            // and from concurrent runs do not collide.
            String guid = UUID.randomUUID().toString();
            String csvPath = graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);
            int fileCount = 0;
            int entityCount = 0;
            int errorLogCount = 0;

            LinkedHashMap<String, String> nodePropertys = new LinkedHashMap<>();

            // Only the needed fields are queried; the optional area, class and number fields, and
            // zldwdm, are added only when the table has them.
            List<String> fields = new ArrayList<>();
            fields.add(dltbTable.getOidFieldName());
            fields.add(entityFieldName);
            fields.add(entityClassCodeFieldName);
            fields.add(CodingConstants.F_BSM);
            if (dltbTable.getFields().contains(CodingConstants.F_TBMJ))
                fields.add(CodingConstants.F_TBMJ);
            if (dltbTable.getFields().contains(CodingConstants.F_DLBM))
                fields.add(CodingConstants.F_DLBM);
            if (dltbTable.getFields().contains(CodingConstants.F_TBBH))
                fields.add(CodingConstants.F_TBBH);
            String zldwdmField = "zldwdm";
            if (dltbTable.getFields().contains(zldwdmField))
                fields.add(zldwdmField);

            IQueryFilter filter = new QueryFilter();
            filter.setSubFields(String.join(",", fields));
            cursor = dltbTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            // The cursor advances in the finally block, so a continue inside the try still moves
            // to the next feature; without that, a skipped row would loop forever.
            while (feature != null) {
                if (isStopped()) {
                    throw new RuntimeException("任务已被中止");
                }
                try {
                    // Node ids combine the dataset id and object id, for example "ds1-42", which
                    // keeps them unique across datasets.
                    String nodeId = datasetId + "-" + feature.getObjectId();
                    String entityClassCode = valueOf(feature, entityClassCodeFieldName);
                    String dlbm = valueOf(feature, CodingConstants.F_DLBM);
                    String bsm = valueOf(feature, CodingConstants.F_BSM);
                    String tbmj = valueOf(feature, CodingConstants.F_TBMJ);
                    String tbbh = valueOf(feature, CodingConstants.F_TBBH);
                    String entityID = valueOf(feature, entityFieldName);
                    String xzqdm = null;
                    String zldwdm = valueOf(feature, zldwdmField);
                    // The region code is the first six characters of zldwdm, falling back to bsm:
                    // "1234567890" gives "123456". Shorter or empty values leave it null.
                    if (StringUtil.isNotEmpty(zldwdm) && zldwdm.length() >= 6) {
                        xzqdm = zldwdm.substring(0, 6);
                    } else if (StringUtil.isNotEmpty(bsm) && bsm.length() >= 6) {
                        xzqdm = bsm.substring(0, 6);
                    }

                    // Skipped rows count as failures and take a running error number, which
                    // onImportDataLog uses to cap task-log output.
                    if (StringUtil.isEmpty(entityClassCode)) {
                        onImportDataLog(feature.getObjectId() + "实体分类代码为空", ++errorLogCount);
                        failCount++;
                        continue;
                    }
                    if (StringUtil.isEmpty(entityID)) {
                        onImportDataLog(feature.getObjectId() + "实体标识码为空", ++errorLogCount);
                        failCount++;
                        continue;
                    }
                    String entityClass = entityClassCode;
                    String dlmc = classNameMap.get(entityClassCode);
                    if (StringUtil.isEmpty(dlmc)) {
                        onImportDataLog(feature.getObjectId() + "-" + entityClass + " 未匹配到实体分类代码", ++errorLogCount);
                        failCount++;
                        continue;
                    }

                    // Previous-year nodes always get "01". A current entity gets "02" when it has
                    // no change rows or when all of its rows say "继承原实体码". If any row has another
                    // relation it gets "01"; for example, rows {继承原实体码, 分割} give "01".
                    String codeType = "01";

                    // 根据变化表判断当期实体的编码类型
                    if (isCurrentDataset) {
                        if (changeRowMap.containsKey(entityID)) {
                            codeType = "02";
                            List<ChangeRow> changeRows = changeRowMap.get(entityID);
                            boolean iscontinueCurrent = false;
                            for (ChangeRow changeRow : changeRows) {
                                if (!"继承原实体码".equals(changeRow.relation)) {
                                    iscontinueCurrent = true;
                                    break;
                                }
                            }
                            if (iscontinueCurrent)
                                codeType = "01";
                        } else {
                            codeType = "02";
                        }
                    }
                    // The map is reused for every feature and its keys are put in the same order
                    // each time. LinkedHashMap keeps insertion order, so keySet passed to the
                    // loader matches the CSV column order.
                    nodePropertys.put(CodingConstants.N_node_id, nodeId);
                    nodePropertys.put(CodingConstants.N_node_class, CodingConstants.TAG_ENTITY);
                    nodePropertys.put(CodingConstants.N_node_name, dlmc);
                    nodePropertys.put(CodingConstants.N_EntityID, entityID);
                    nodePropertys.put(CodingConstants.N_EntityClass, entityClass);
                    nodePropertys.put(CodingConstants.N_year, dataYear);
                    nodePropertys.put(CodingConstants.N_xzqdm, xzqdm);
                    nodePropertys.put(CodingConstants.N_ywlx, settingParams.getBizCode());
                    nodePropertys.put(CodingConstants.N_bsm, bsm);
                    nodePropertys.put(CodingConstants.N_dlbm, dlbm);
                    nodePropertys.put(CodingConstants.N_tbmj, tbmj);
                    nodePropertys.put(CodingConstants.N_tbbh, tbbh);
                    nodePropertys.put(CodingConstants.N_code_type, codeType);

                    // Files are opened lazily and numbered entity1.csv, entity2.csv and so on; the
                    // number is also the name passed to the loader.
                    if (csvWriter == null) {
                        fileCount++;
                        File csvFile = new File(csvPath, "entity" + fileCount + ".csv");
                        csvFile.createNewFile();
                        csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8), 1024);
                    }
                    graphDatabaseWriter.appendEntityNode(csvWriter, nodePropertys);
                    entityCount++;
                    // Once a file reaches batchCount rows it is closed and loaded at once. The
                    // writer is set to null so the next row opens a new file.
                    if (entityCount == batchCount) {
                        csvWriter.flush();
                        csvWriter.close();
                        csvWriter = null;
                        entityCount = 0;

                        // If the load fails, the batch's earlier rows count as failed too; the
                        // catch below counts this one.
                        try {
                            graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileCount);
                        } catch (RuntimeException e) {
                            successCount -= batchCount - 1;
                            failCount += batchCount - 1;
                            throw e;
                        }
                    }
                    // Reached only after the append, and after the batch load when one ran, so a
                    // row counts as successful only once nothing threw.
                    successCount++;
                } catch (Exception e) {
                    log.error(feature.getObjectId() + "处理失败", e);
                    this.onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount++;
                } finally {
                    feature = cursor.nextFeature();
                }
            }
            // Loads the final partial batch. An exception here skips the count updates below,
            // leaving both counts at zero from the reset, so executeImport treats the pass as
            // empty and stops.
            if (csvWriter != null) {
                csvWriter.flush();
                csvWriter.close();
                csvWriter = null;

                graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileCount);
            }
            if (successCount > 0) {
                // An index on entity id is created under the dataset-id label, and the pass waits
                // for it to come online, but only when at least one node was loaded.
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)", datasetId, CodingConstants.N_EntityID));
                graphDatabaseWriter.checkIndexOnline(graphDriver, datasetId, CodingConstants.N_EntityID);
            }
            executeResult.setSuccess(failCount == 0);
            executeResult.setSuccessCount(successCount);
            executeResult.setFailCount(failCount);
            onImportDataLog(String.format("%s(%s)导入完成，成功%d条，失败%d条", datasetNameInfo.getShortName(),dataYear, successCount, failCount));
        } catch (Exception e) {
            log.error(String.format("%s(%s)导入失败", datasetNameInfo.getShortName(),dataYear), e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("%s(%s)导入失败：%s", datasetNameInfo.getShortName(),dataYear, e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
        } finally {
            // Releases resources on every path; a writer left open by an exception is closed here
            // without being loaded.
            if (cursor != null)
                cursor.release();
            if (workspace != null)
                workspace.close();
            ObjectCloseUtil.close(csvWriter);
            if (session != null)
                session.close();
        }
        return executeResult.getSuccess();
    }

    /**
     * Re-reads only the current dataset's entity ids. An entity with no change rows gets one edge
     * from the previous entity with the same id, with area "0". Otherwise it gets one edge per
     * change row, from that row's previous id, with the row's area. All relation files are loaded
     * after the scan ends.
     */
    private boolean importRelation(ExecuteResultDetail executeResult, Driver graphDriver, Map<String, List<ChangeRow>> changeRowMap) {
        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter relationCsvWriter = null;
        int successCount = 0;
        int failCount = 0;
        int errorLogCount = 0;
        try {
            onImportDataLog("时序关系开始写入");
            DatasetNameInfo datasetNameInfo = new DatasetNameInfo(settingParams.getDatasetId());
            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            IFeatureClass dltbTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if (dltbTable == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            session = graphDriver.session();
            String guid = UUID.randomUUID().toString();
            String csvPath = graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);
            int relationFileCount = 0;
            int relationCount = 0;
            LinkedHashMap<String, String> relationPropertys = new LinkedHashMap<>();

            IQueryFilter filter = new QueryFilter();
            filter.setSubFields(settingParams.getEntityIdField());
            cursor = dltbTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                if (isStopped()) {
                    throw new RuntimeException("任务已被中止");
                }
                String entityID = valueOf(feature, settingParams.getEntityIdField());
                // Features with an empty entity id are skipped without counting as success or
                // failure.
                if (StringUtil.isEmpty(entityID)) {
                    feature = cursor.nextFeature();
                    continue;
                }
                // The file is opened before the try, so a writer exists even when the row's
                // processing fails.
                if (relationCsvWriter == null) {
                    relationFileCount++;
                    File csvFile = new File(csvPath, "relation" + relationFileCount + ".csv");
                    csvFile.createNewFile();
                    relationCsvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8), 1024);
                }
                try {
                    //1.获取变化表中以当期实体码作为终点的关系
                    List<ChangeRow> changeRows = changeRowMap.get(entityID);
                    if (changeRows == null || changeRows.size() == 0) {
                        // 如果找不到当期实体码变化节点，则上期实体码和当期实体码的值相同
                        relationPropertys.put(CodingConstants.E_edge_id, IdUtil.getSnowflakeNextIdStr());
                        relationPropertys.put(CodingConstants.E_edge_class, relationClass);
                        relationPropertys.put(CodingConstants.E_edge_name, relationName);
                        relationPropertys.put(CodingConstants.E_yygx, relationCode);
                        relationPropertys.put(CodingConstants.E_mj, "0");

                        graphDatabaseWriter.appendEntityRelation(relationCsvWriter, entityID, entityID, relationPropertys);
                        relationCount++;
                        successCount++;
                    } else {
                        // 2.逐条写入上期实体到当期实体的关系
                        for (ChangeRow changeRow : changeRows) {
                            String previousEntityId = changeRow.pentityId;

                            relationPropertys.put(CodingConstants.E_edge_id, IdUtil.getSnowflakeNextIdStr());
                            relationPropertys.put(CodingConstants.E_edge_class, relationClass);
                            relationPropertys.put(CodingConstants.E_edge_name, relationName);
                            relationPropertys.put(CodingConstants.E_yygx, relationCode);
                            relationPropertys.put(CodingConstants.E_mj, changeRow.mj);
                            graphDatabaseWriter.appendEntityRelation(relationCsvWriter, previousEntityId, entityID, relationPropertys);
                            relationCount++;
                            successCount++;
                        }
                    }
                    // Uses >= because one feature can add several edges, so a file can pass
                    // batchCount: 99,999 rows plus a feature with 3 change rows rotates at
                    // 100,002.
                    if (relationCount >= batchCount) {
                        relationCsvWriter.flush();
                        relationCsvWriter.close();
                        relationCsvWriter = null;
                        relationCount = 0;
                    }
                } catch (Exception e) {
                    log.error(feature.getObjectId() + "处理失败", e);
                    this.onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount++;
                } finally {
                    feature = cursor.nextFeature();
                }
            }

            if (relationCsvWriter != null) {
                relationCsvWriter.flush();
                relationCsvWriter.close();
                relationCsvWriter = null;
                relationCount = 0;
            }

            // Files are loaded in numbering order from the same guid folder, with both dataset
            // ids, so edges join previous-year nodes to current-year nodes.
            for (int i = 1; i <= relationFileCount; i++)
                graphDatabaseWriter.importEntityRelation(graphDriver, RelationKeys.CLASS_GTDC, settingParams.getPreviousDatasetId(), settingParams.getDatasetId(), relationPropertys.keySet(), guid, "relation" + i);

            // Only failures decide the result; the success count is logged but not stored in
            // executeResult.
            boolean success = failCount == 0;
            executeResult.setSuccess(success);
            onImportDataLog(String.format("时序关系写入完成，成功%d条，失败%d条", successCount, failCount));

        } catch (Exception e) {
            log.error("时序关系写入失败", e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage("时序关系写入失败：" + e.getMessage());
            onImportDataLog(executeResult.getErrorMessage());
        } finally {
            if (cursor != null)
                cursor.release();
            if (workspace != null)
                workspace.close();
            ObjectCloseUtil.close(relationCsvWriter);
            if (session != null)
                session.close();
        }

        return executeResult.getSuccess();
    }

    /**
     * Resolves the configured path under the upload root: the parent is the spreadsheet file and
     * the last segment is the sheet. For example, "x/change.xlsx/Sheet1" opens sheet "Sheet1" of
     * "x/change.xlsx".
     */
    private Map<String, List<ChangeRow>> readChangeTable() {
        IFeatureWorkspace workspace = null;
        ICursor cursor = null;
        try {
            Path tablePath = UploadPathConfig.getFullPath(settingParams.getRelationshipTable());
            String excelFile = tablePath.getParent().toString();
            String sheetName = tablePath.getFileName().toString();
            workspace = WorkspaceUtil.openLocalFileGeodatabase(excelFile);
            ITable table = workspace.openTable(sheetName);
            if (table == null)
                throw new RuntimeException("打开时序关系表失败！");

            Map<String, List<ChangeRow>> changeRowMap = new HashMap<>();
            cursor = table.searchRow(null);
            IRow row = cursor.nextRow();
            while (row != null) {
                // Rows lacking a current or a previous entity id are dropped; the area may stay
                // null.
                String entityid = valueOf(row, settingParams.getRelationCurrentEntityIdField());
                if (StringUtil.isEmpty(entityid)) {
                    row = cursor.nextRow();
                    continue;
                }
                String pentityid = valueOf(row, settingParams.getRelationPreviousEntityIdField());
                if (StringUtil.isEmpty(pentityid)) {
                    row = cursor.nextRow();
                    continue;
                }

                String relation = valueOf(row, settingParams.getRelationField());
                if (StringUtil.isEmpty(pentityid)) {
                    row = cursor.nextRow();
                    continue;
                }

                String mj = valueOf(row, settingParams.getRelationChangeAreaField());

                ChangeRow changeRow = new ChangeRow();
                changeRow.entityId = entityid;
                changeRow.pentityId = pentityid;
                changeRow.relation = relation;
                changeRow.mj = mj;

                // Rows are grouped by current entity id in read order, and duplicate rows are
                // kept, so a duplicate yields a duplicate edge.
                List<ChangeRow> changeRows = changeRowMap.get(entityid);
                if (!changeRowMap.containsKey(entityid)) {
                    changeRows = new ArrayList<>();
                    changeRows.add(changeRow);
                } else {
                    changeRows.add(changeRow);
                }
                changeRowMap.put(entityid, changeRows);
                row = cursor.nextRow();
            }
            return changeRowMap;
        } catch (Exception e) {
            // Any failure is wrapped with the table path and rethrown, so executeImport fails
            // before any node is written.
            throw new RuntimeException(settingParams.getRelationshipTable() + " 时序关系表读取失败：" + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.release();
            if (workspace != null)
                workspace.close();
        }
    }

    /**
     * Numbered messages up to maxErrorLogCount go to the task log as TaskData events for the
     * current import data. Later ones, such as the 101st, and all messages when no import data is
     * set, go only to the server log.
     */
    private void onImportDataLog(String logMsg, int errorLogCount) {
        if (currentImportData != null) {
            if (errorLogCount <= this.maxErrorLogCount) {
                ImportLogEventArgs args = new ImportLogEventArgs(this, logMsg, TaskItemTypeEnum.TaskData, currentImportData.getId());
                this.onImportLog(args);
            } else {
                log.error(logMsg);
            }
        } else {
            log.error(logMsg);
        }
    }

    /**
     * Features are passed here as rows; a null value stays null, and anything else becomes its
     * toString form.
     */
    private String valueOf(IRow row, String fld) {
        Object value = row.getValue(fld);
        return value == null ? null : value.toString();
    }
}
