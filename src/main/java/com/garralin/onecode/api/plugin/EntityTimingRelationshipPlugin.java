/*
 * Imports temporal relationships between two yearly land-parcel datasets into a Neo4j graph,
 * driven by a spreadsheet of parcel change records. A run goes through initialize, then scanData,
 * then executeImport. executeImport reads the change sheet into a map keyed by entity id, then
 * calls importEntityNode for the previous dataset when needed and always for the current one. It
 * then calls importRelation to link previous entities to current ones. Both import methods stream
 * features into temporary CSV files and hand each file to GraphDatabaseWriter for bulk loading.
 * The settings and overwrite flag set in initialize are shared by every later step.
 */
package com.garralin.onecode.api.plugin;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.util.ExcelUtil;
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
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.onecode.api.constants.RelationKeys;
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
 * 实体时序关系导入插件
 */
public class EntityTimingRelationshipPlugin extends ImportPluginBase {

    //错误日志最大数量
    protected final int maxErrorLogCount = 100;

    //批量入库个数
    protected final int batchCount = 100000;

    /**
     * Each service below is looked up once from the Spring context in the constructor, so the
     * plugin can only be built once that context is running.
     */
    protected GeoDatabaseService geoDatabaseService;

    protected DictionaryService dictionaryService;

    protected GraphDatabaseWriter graphDatabaseWriter;

    protected CodeEntityClassService codeEntityClassService;

    protected CodeRecordService codeRecordService;

    /**
     * Stays null until initialize parses the settings JSON; scanData, executeImport and the
     * private import methods all dereference it, so initialize must run first.
     */
    private EntityTimingRelSettingParams settingParams = null;

    /**
     * True only when the source duplicate strategy is Delete. It lets an existing current record
     * be replaced, and it makes the graph nodes of each dataset being imported get deleted before
     * they are re-imported.
     */
    private boolean overwrite = false;

    public EntityTimingRelationshipPlugin(){
        // The constructor takes no arguments because the plugin framework creates it; all
        // collaborators come from SpringContextUtil instead of being injected.
        this.geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
        this.dictionaryService = SpringContextUtil.getBean(DictionaryService.class);
        this.graphDatabaseWriter = SpringContextUtil.getBean(GraphDatabaseWriter.class);
        this.codeEntityClassService = SpringContextUtil.getBean(CodeEntityClassService.class);
        this.codeRecordService = SpringContextUtil.getBean(CodeRecordService.class);
    }


    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);

        // The settings JSON supplies dataset ids, years, field names, the graph key, the biz code
        // and the relationship sheet path for both periods.
        this.settingParams = JSONObject.parseObject(settingParamsStr,EntityTimingRelSettingParams.class);

        this.overwrite = DataDuplicateStrategyEnum.getByValue(this.sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
    }

    /**
     * 插件扫描
     */
    public void scanData() {
        // scanData does not read any data. It registers exactly one import unit holding one
        // vector, so executeImport later runs once for the whole dataset pair.
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(this.settingParams.getDatasetId());
        DatasetNameInfo predatasetNameInfo = new DatasetNameInfo(this.settingParams.getPreviousDatasetId());

        ImportUnit importUnit = new ImportUnit();
        // The unit name shows both periods: short names P and C with years Y1 and Y2 give
        // "P(Y1)->C(Y2)".
        importUnit.setName(String.format("%s(%s)->%s(%s)", predatasetNameInfo.getShortName(),this.settingParams.getPreviousDataYear(),datasetNameInfo.getShortName(),this.settingParams.getDataYear()));
        importUnit.setCode(datasetNameInfo.getShortName());
        importUnit.setPath("");

        ImportVector importVector = new ImportVector();
        importVector.setName(datasetNameInfo.getShortName());
        importVector.setPath("");
        importVector.setDatasetName(null);

        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, Arrays.asList(importVector));
        onDataUnitScaned(args);
    }

    /**
     * 获取导入数据
     *
     * @param dataId 数据ID
     */
    public IImportData getImportData(Long dataId) {
        // Delegates to ImportVector's static lookup; this plugin keeps no per-id state of its own.
        return ImportVector.getImportData(dataId);
    }

    /**
     * 执行导入
     *
     * @param importData 导入数据对象
     */
    public ExecuteResultDetail executeImport(IImportData importData) {
        ExecuteResultDetail executeResult = super.executeImport(importData);
        // The whole import counts as one unit. Total is fixed at 1, and only one of success or
        // fail is set to 1 at the end.
        executeResult.setTotalCount(1L);
        executeResult.setSuccessCount(0L);
        executeResult.setFailCount(0L);
        onDataProgress(1L,0L,0L);

        Driver graphDriver = null;

        try{
            //判断当前年是否已经存在点数据
            CodeRecord currentRecord = this.codeRecordService.getCodeRecord(settingParams.getDatasetId());
            // Without overwrite, an existing code record for the current dataset stops the run
            // before the graph is touched.
            if(!overwrite && currentRecord != null){
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("当期数据已存在");
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            //判断实体分类是否配置完成
            Map<String, String> classNameMap = codeEntityClassService.getClassNames();
            // classNameMap maps land-class names to entity class codes. Without any entries, no
            // feature could be classified in importEntityNode, so the run stops early.
            if(classNameMap.size() == 0){
                executeResult.setSuccess(false);
                executeResult.setFailCount(1L);
                executeResult.setErrorMessage("未配置实体分类");
                onImportDataLog("未配置实体分类");
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }

            //获取数据库连接
            graphDriver = graphDatabaseWriter.getNeo4jDriver(settingParams.getGraphDbKey());
            //添加索引
            graphDatabaseWriter.addGraphIndex(graphDriver);

            //获取年现状的业务关系图斑
            Map<String, ChangeRow> changeRowMap = readChangeTable();

            //判断是否需要导入上一年现状
            CodeRecord previousRecord = codeRecordService.getCodeRecord(settingParams.getPreviousDatasetId());
            if(previousRecord == null || (overwrite && StringUtil.isEmpty(previousRecord.getPreviousDatasetId()))){
                if(overwrite){
                    // Clearing the previous dataset's nodes first keeps a re-import from adding a
                    // second copy of each entity.
                    graphDatabaseWriter.deleteNode(graphDriver,settingParams.getPreviousDatasetId());
                }
                //导入上一年实体点

                if(!importEntityNode(executeResult, graphDriver, classNameMap,false, changeRowMap)){
                    executeResult.setFailCount(1L);
                    onDataProgress(1L, 0L, 1L);
                    return executeResult;
                }
                //导入上一年码记录
                CodeRecord codeRecord = new CodeRecord();
                codeRecord.setDatasetId(settingParams.getPreviousDatasetId());
                codeRecord.setBizClassCode(settingParams.getBizCode());
                codeRecord.setDataYear(settingParams.getPreviousDataYear());
                codeRecord.setPreviousDatasetId(null);
                // The previous-period record is saved only after its nodes load without any failed
                // feature.
                codeRecordService.saveCodeRecord(codeRecord);
            }

            //导入当期实体点
            if(overwrite){
                // With overwrite, the current dataset's nodes are deleted here even though its
                // code record is simply saved again below.
                graphDatabaseWriter.deleteNode(graphDriver,settingParams.getDatasetId());
            }
            // If any current feature fails, the run ends before the code record or the
            // relationships are written.
            if(!importEntityNode(executeResult, graphDriver, classNameMap,true, changeRowMap)){
                executeResult.setFailCount(1L);
                onDataProgress(1L, 0L, 1L);
                return executeResult;
            }
            //导入当前码记录
            CodeRecord codeRecord = new CodeRecord();
            codeRecord.setDatasetId(settingParams.getDatasetId());
            codeRecord.setBizClassCode(settingParams.getBizCode());
            codeRecord.setDataYear(settingParams.getDataYear());
            codeRecord.setPreviousDatasetId(settingParams.getPreviousDatasetId());
            codeRecordService.saveCodeRecord(codeRecord);

            //导入时序关系
            if(importRelation(executeResult,graphDriver, changeRowMap)){
                executeResult.setSuccessCount(1L);
                onDataProgress(1L, 1L, 0L);
            }
            else{
                executeResult.setFailCount(1L);
                onDataProgress(1L, 0L, 1L);
            }
        }
        catch(Exception e){
            // Any exception from the steps above, including a stop request or a sheet read
            // failure, is logged and turned into a failed result with its message.
            log.error("时序关系导入失败",e);
            executeResult.setFailCount(1L);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("时序关系导入失败：%s",e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
        }
        finally{
            if(graphDriver != null){
                // Closing the driver here covers every return path, because each session opened in
                // the helper methods is closed in its own finally block first.
                graphDriver.close();
            }
        }

        return executeResult;

    }

    /**
     * 插件执行销毁
     */
    public void dispose() {

    }


    /**
     * 导入实体点
     * @param graphDriver neo4j
     * @param isCurrentDataset true-当期 false-上期
     * @return 是否全部导入成功
     */
    private  boolean importEntityNode(ExecuteResultDetail executeResult, Driver graphDriver, Map<String, String> classNameMap, boolean isCurrentDataset, Map<String, ChangeRow> changeRowMap){

        // The four values below pick either the current or the previous set of settings, so the
        // rest of the method reads both periods the same way.
        String datasetId;
        String dataYear;
        String entityFieldName;
        String dlmcFieldName;

        if(isCurrentDataset){
            datasetId = settingParams.getDatasetId();
            dataYear = settingParams.getDataYear();
            entityFieldName = settingParams.getEntityIdField();
            dlmcFieldName = settingParams.getDlmcField();
        }
        else {
            datasetId = settingParams.getPreviousDatasetId();
            dataYear = settingParams.getPreviousDataYear();
            entityFieldName = settingParams.getPreviousEntityIdField();
            dlmcFieldName = settingParams.getPreviousDlmcField();
        }

        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);

        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter csvWriter = null;
        int successCount = 0;
        int failCount = 0;
        try{
            onImportDataLog(String.format("%s(%s)开始导入",datasetNameInfo.getShortName(),dataYear));

            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            // A null feature class, a missing land-class field and a missing entity-id field each
            // end the import before any CSV file is created.
            IFeatureClass dltbTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if(dltbTable == null){
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }
            IField dlmcField = dltbTable.getFields().findField(dlmcFieldName);
            if(dlmcField == null){
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("地类名称字段不存在：" + dlmcFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }
            if(!dltbTable.getFields().contains(entityFieldName)){
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("实体标识码字段不存在：" + entityFieldName);
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            // The session is used only for the index statement at the end; the bulk loads go
            // through graphDriver.
            session = graphDriver.session();

            String guid = UUID.randomUUID().toString();
            // Each call uses a fresh UUID folder, so CSV files from the previous-period and
            // current-period calls never share a directory.
            String csvPath = this.graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);

            int fileIndex = 0;
            int entityCount = 0;
            int errorLogCount = 0;

            // One insertion-ordered map is reused for every feature. Every feature puts the same
            // keys in the same order, so its keySet serves as the stable column list for every CSV
            // file.
            LinkedHashMap<String, String> nodePropertys = new LinkedHashMap<>();

            List<String> fields = new ArrayList<>();
            // Only these columns are requested from the feature class. The area, land-code,
            // parcel-number and zldwdm columns are added only when the table has them; if absent,
            // valueOf reads them as null.
            fields.add(dltbTable.getOidFieldName());
            fields.add(entityFieldName);
            fields.add(dlmcFieldName);
            fields.add(CodingConstants.F_BSM);
            if(dltbTable.getFields().contains(CodingConstants.F_TBMJ)){
                fields.add(CodingConstants.F_TBMJ);
            }
            if(dltbTable.getFields().contains(CodingConstants.F_DLBM)){
                fields.add(CodingConstants.F_DLBM);
            }
            if(dltbTable.getFields().contains(CodingConstants.F_TBBH)){
                fields.add(CodingConstants.F_TBBH);
            }
            String zldwdmField = "zldwdm";
            if(dltbTable.getFields().contains(zldwdmField)){
                fields.add(zldwdmField);
            }

            // Fields are joined with commas into the sub-field list, e.g. OID, entity id,
            // land-class name and BSM at minimum.
            IQueryFilter filter = new QueryFilter();
            filter.setSubFields(String.join(",", fields));

            cursor = dltbTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null){
                // The stop flag is checked once per feature, and the thrown exception lands in the
                // method's outer catch, which returns false.
                if(isStopped()){
                    throw new RuntimeException("任务已被中止");
                }
                try{
                    // Node ids are unique per dataset: dataset id "D" with object id 42 gives
                    // "D-42".
                    String nodeId = datasetId + "-" + feature.getObjectId();
                    String dlmc = valueOf(feature, dlmcFieldName);
                    String dlbm = valueOf(feature, CodingConstants.F_DLBM);
                    String bsm = valueOf(feature, CodingConstants.F_BSM);
                    String tbmj = valueOf(feature, CodingConstants.F_TBMJ);
                    String tbbh = valueOf(feature, CodingConstants.F_TBBH);
                    String entityID = valueOf(feature, entityFieldName);
                    String xzqdm = null;
                    String zldwdm = valueOf(feature, zldwdmField);
                    // The region code is the first six characters of zldwdm, so "330102001001"
                    // gives "330102". A value shorter than six characters leaves xzqdm null.
                    if(!StringUtil.isEmpty(zldwdm) && zldwdm.length() >= 6){
                        xzqdm = zldwdm.substring(0,6);
                    }
                    // Each skip below uses continue inside the try, so the finally block still
                    // advances the cursor and the loop cannot stall on one feature.
                    if(StringUtil.isEmpty(dlmc)){
                        onImportDataLog(feature.getObjectId() + "地类名称为空", ++errorLogCount);
                        failCount++;
                        continue;
                    }
                    if(StringUtil.isEmpty(entityID)){
                        onImportDataLog(feature.getObjectId() + "实体标识码为空", ++errorLogCount);
                        failCount++;
                        continue;
                    }
                    // Land-class names are matched exactly against the configured classes; a name
                    // with no entry counts as a failure.
                    String entityClass = classNameMap.get(dlmc);
                    if(StringUtil.isEmpty(entityClass)){
                        onImportDataLog(feature.getObjectId() + "-" + dlmc + " 未匹配到实体分类代码", ++errorLogCount);
                        failCount++;
                        continue;
                    }

                    //判断是否发生变化
                    String codeType = "01";
                    //当期时判断实体是否发生变化
                    if(isCurrentDataset){
                        //没有变化图斑 直接认定是没发生变化的
                        if(!changeRowMap.containsKey(entityID)){
                            codeType = "02";
                        }
                        else{
                            ChangeRow changeRow = changeRowMap.get(entityID);
                            //是属性演变关系，直接认定是发生变化的
                            if("属性演变".equals(changeRow.relation)){
                                codeType = "02";
                            }
                        }
                    }

                    //拼接node属性
                    nodePropertys.put(CodingConstants.N_node_id,nodeId);
                    nodePropertys.put(CodingConstants.N_node_class,CodingConstants.TAG_ENTITY);
                    nodePropertys.put(CodingConstants.N_node_name,dlmc);
                    nodePropertys.put(CodingConstants.N_EntityID,entityID);
                    nodePropertys.put(CodingConstants.N_EntityClass,entityClass);
                    nodePropertys.put(CodingConstants.N_year,dataYear);
                    nodePropertys.put(CodingConstants.N_xzqdm,xzqdm);
                    nodePropertys.put(CodingConstants.N_ywlx,settingParams.getBizCode());
                    //图斑属性，先都取出来
                    nodePropertys.put(CodingConstants.N_bsm,bsm);
                    nodePropertys.put(CodingConstants.N_dlbm,dlbm);
                    nodePropertys.put(CodingConstants.N_tbmj,tbmj);
                    nodePropertys.put(CodingConstants.N_tbbh,tbbh);
                    nodePropertys.put(CodingConstants.N_code_type,codeType);

                    // A new file entityN.csv is opened lazily on the first kept feature after a
                    // batch closes, so no empty file is created when features are skipped.
                    if(csvWriter == null){
                        fileIndex++;
                        File csvFile = new File(csvPath, "entity" + fileIndex + ".csv");
                        csvFile.createNewFile();
                        csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8), 1024);
                    }
                    graphDatabaseWriter.appendEntityNode(csvWriter, nodePropertys);
                    entityCount++;

                    // When a file reaches batchCount rows it is closed and bulk-loaded at once.
                    // With 250,000 kept features, entity1 and entity2 load inside the loop and
                    // entity3, holding 50,000 rows, loads after it.
                    if(entityCount == batchCount){
                        csvWriter.flush();
                        csvWriter.close();
                        csvWriter = null;
                        entityCount = 0;
                        graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
                    }
                    successCount++;
                }
                catch (Exception e){
                    // A per-feature failure is logged and counted without stopping the loop; the
                    // cursor still advances in finally.
                    log.error(feature.getObjectId() + "处理失败",e);
                    onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount++;
                }
                finally {
                    feature = cursor.nextFeature();
                }
            }

            // This loads the last partly filled file. It is skipped when the total was an exact
            // multiple of batchCount, because that file was already loaded and the writer set to
            // null.
            if(csvWriter != null){
                csvWriter.flush();
                csvWriter.close();
                csvWriter = null;
                graphDatabaseWriter.importEntityNode(graphDriver, CodingConstants.TAG_ENTITY, datasetId, nodePropertys.keySet(), guid, "entity" + fileIndex);
            }

            //添加索引
            if(successCount > 0){
                // The index uses the dataset id as the node label and indexes the entity-id
                // property. It is created only when at least one node was written.
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)", datasetId, CodingConstants.N_EntityID));
            }
            // The period counts as successful only when not a single feature failed, even though
            // the good rows are already loaded.
            executeResult.setSuccess(failCount == 0);
            onImportDataLog(String.format("%s(%s)导入完成，成功%d条，失败%d条",datasetNameInfo.getShortName(),dataYear, successCount, failCount));
            return executeResult.getSuccess();
        }
        catch (Exception e){
            log.error(String.format("%s(%s)导入失败",datasetNameInfo.getShortName(),dataYear),e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage(String.format("%s(%s)导入失败：%s",datasetNameInfo.getShortName(),dataYear,e.getMessage()));
            onImportDataLog(executeResult.getErrorMessage());
            return false;
        }
        finally{
            if(cursor != null){
                cursor.release();
            }
            if(workspace != null){
                workspace.close();
            }
            // This closes a writer left open when an exception interrupted a batch; on normal
            // paths it is already null.
            ObjectCloseUtil.close(csvWriter);
            if(session != null){
                session.close();
            }
        }
    }

    /**
     * 导入实体关系
     * @param graphDriver  neo4j
     * @return 是否全部写入成功
     */
    private boolean importRelation(ExecuteResultDetail executeResult, Driver graphDriver, Map<String, ChangeRow> changeRowMap){
        IFeatureWorkspace workspace = null;
        IFeatureCursor cursor = null;
        Session session = null;
        BufferedWriter relationCsvWriter = null;
        int successCount = 0;
        int failCount = 0;
        int errorLogCount = 0;

        try{
            onImportDataLog("时序关系开始写入");

            // Relationships are driven by the current dataset only. Previous entity ids come from
            // the change sheet, not from the previous feature class.
            DatasetNameInfo datasetNameInfo = new DatasetNameInfo(settingParams.getDatasetId());
            workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            IFeatureClass dltbTable = workspace.openFeatureClass(datasetNameInfo.getName());
            if(dltbTable == null){
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(datasetNameInfo.getShortName() + " 数据打开失败");
                onImportDataLog(executeResult.getErrorMessage());
                return false;
            }

            //读取业务关系字典
            DmDictValueDTO relationDictValue = dictionaryService.getDictionaryTree("ZRZY_YYGX");
            Map<String,String> relationNameMap = new HashMap<>();
            if(relationDictValue != null){
                for(DmDictValueDTO dictValueDTO : relationDictValue.getChildren()){
                    if(RelationKeys.CLASS_GTDC.equalsIgnoreCase(dictValueDTO.getCode())){
                        for(DmDictValueDTO dict : dictValueDTO.getChildren()){
                            relationNameMap.put(dict.getName(),dict.getCode());
                        }
                        break;
                    }
                }
            }


            session = graphDriver.session();

            String guid = UUID.randomUUID().toString();
            String csvPath = this.graphDatabaseWriter.getTempPath(guid);
            FileUtil.mkdirs(csvPath);

            int relationFileIndex = 0;
            int relationCount = 0;

            LinkedHashMap<String, String> relationPropertys = new LinkedHashMap<>();

            IQueryFilter filter = new QueryFilter();
            // Only the entity-id field is needed to build edges, so no other attributes are read.
            filter.setSubFields(settingParams.getEntityIdField());

            cursor = dltbTable.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null){

                if(isStopped()){
                    throw new RuntimeException("任务已被中止");
                }

                String entityID = valueOf(feature, settingParams.getEntityIdField());

                // Features with an empty entity id are skipped outside the try, so the cursor has
                // to be advanced here by hand before continuing.
                if(StringUtil.isEmpty(entityID)){
                    feature = cursor.nextFeature();
                    continue;
                }

                // The file is opened before the try, so a feature that then fails still leaves the
                // writer open for the next feature.
                if(relationCsvWriter == null){
                    relationFileIndex++;
                    File csvFile = new File(csvPath, "relation" + relationFileIndex + ".csv");
                    csvFile.createNewFile();
                    relationCsvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8), 1024);
                }
                try{
                    ChangeRow changeRow =  changeRowMap.get(entityID);
                    //未演变
                    if(changeRow == null){
                        // An entity with no change row gets a self-edge from its id to itself
                        // named "未演变", with a fixed yygx code.
                        relationPropertys.put(CodingConstants.E_edge_id, IdUtil.getSnowflakeNextIdStr());
                        relationPropertys.put(CodingConstants.E_edge_class,RelationKeys.CLASS_GTDC);
                        relationPropertys.put(CodingConstants.E_edge_name,"未演变");
                        relationPropertys.put(CodingConstants.E_yygx,"WEIYANBIAN");

                        graphDatabaseWriter.appendEntityRelation(relationCsvWriter,entityID, entityID, relationPropertys);
                        relationCount++;
                        successCount++;
                    }
                    else{
                        String pentityId = changeRow.pentityId;
                        // Previous ids are comma separated and each one gets its own edge: a
                        // change row with "A,B" for entity C writes edges A->C and B->C with the
                        // same relation name.
                        String[] previousEntityIds = pentityId.split(",");
                        for(String previousEntityId : previousEntityIds){
                            relationPropertys.put(CodingConstants.E_edge_id, IdUtil.getSnowflakeNextIdStr());
                            relationPropertys.put(CodingConstants.E_edge_class,RelationKeys.CLASS_GTDC);
                            relationPropertys.put(CodingConstants.E_edge_name,changeRow.relation);
                            // The yygx value is the dictionary code for the relation name when one
                            // exists; otherwise the raw relation name is stored.
                            relationPropertys.put(CodingConstants.E_yygx, relationNameMap.get(changeRow.relation) == null ? changeRow.relation : relationNameMap.get(changeRow.relation));

                            graphDatabaseWriter.appendEntityRelation(relationCsvWriter,previousEntityId, entityID, relationPropertys);
                            relationCount++;
                            successCount++;
                        }
                    }




                    // The size check runs after all edges of one feature are written, so a file
                    // can exceed batchCount by the edges of the last feature. Files are only
                    // closed here, not loaded.
                    if(relationCount >= batchCount){
                        relationCsvWriter.flush();
                        relationCsvWriter.close();
                        relationCsvWriter = null;
                        relationCount = 0;
                    }
                }
                catch (Exception e){
                    log.error(feature.getObjectId() + "处理失败",e);
                    onImportDataLog(feature.getObjectId() + "处理失败", ++errorLogCount);
                    failCount++;
                }
                finally {
                    feature = cursor.nextFeature();
                }
            }

            if(relationCsvWriter != null){
                relationCsvWriter.flush();
                relationCsvWriter.close();
                relationCsvWriter = null;
                relationCount = 0;
            }

            // All relation files load after the scan, in file order, with the previous and current
            // dataset ids. When no feature had an entity id, relationFileIndex is 0 and nothing is
            // loaded.
            for(int index=1; index <= relationFileIndex; index++) {
                this.graphDatabaseWriter.importEntityRelation(graphDriver,RelationKeys.CLASS_GTDC, settingParams.getPreviousDatasetId(), settingParams.getDatasetId(), relationPropertys.keySet(), guid, "relation" + index);
            }

            boolean success = failCount == 0;
            executeResult.setSuccess(success);
            onImportDataLog(String.format("时序关系写入完成，成功%d条，失败%d条", successCount, failCount));
        }
        catch (Exception e){
            log.error("时序关系写入失败",e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage("时序关系写入失败：" + e.getMessage());
            onImportDataLog(executeResult.getErrorMessage());
        }
        finally{
            if(cursor != null){
                cursor.release();
            }
            if(workspace != null){
                workspace.close();
            }
            ObjectCloseUtil.close(relationCsvWriter);
            if(session != null){
                session.close();
            }
        }

        // On the exception path success was set to false, so this returns false. Otherwise it
        // reflects whether every feature's edges were written.
        return executeResult.getSuccess();
    }

    /**
     * 读取图斑演变表
     * @return 实体标识码到演变记录的映射
     */
    private Map<String, ChangeRow> readChangeTable(){
        try{
            // The sheet path is resolved against the upload directory. Row 0 is a header, so a
            // sheet with only a header is treated as a failure.
            List<List<String>> result = ExcelUtil.readExcelDataList(UploadPathConfig.getFileFullPath(settingParams.getRelationshipTable()));
            if(result.size() <= 1){
                throw new RuntimeException("打开业务关系表失败！");
            }

            Map<String, ChangeRow> changeRowMap = new HashMap<>();
            // The columns used are 0 for the entity id, 1 for the year, 2 for the relation name
            // and 4 for comma-separated previous entity ids. Column 3 is not read.
            for(int i=1; i<result.size(); i++){
                List<String> row = result.get(i);
                String entityid = row.get(0);
                if(StringUtil.isEmpty(entityid)){
                    continue;
                }

                String pentityid = row.get(4);
                if(StringUtil.isEmpty(pentityid)){
                    continue;
                }

                String year = row.get(1);
                // Only rows for the current data year are kept. A row for any other year, or with
                // an empty year, is ignored.
                if(StringUtil.isEmpty(year) || !year.equals(settingParams.getDataYear())){
                    continue;
                }

                ChangeRow changeRow = new ChangeRow();
                changeRow.entityId = entityid;
                changeRow.pentityId = pentityid;
                changeRow.relation = row.get(2);

                // A later row with the same entity id replaces an earlier one, so each entity has
                // at most one change row.
                changeRowMap.put(entityid,changeRow);
            }
            return changeRowMap;
        }
        catch (Exception e){
            // Every failure, including the header-only case above, is rethrown with the sheet path
            // prefixed, and executeImport's catch turns it into a failed result.
            throw new RuntimeException(settingParams.getRelationshipTable() + " 时序关系表读取失败：" + e.getMessage(),e);
        }
    }
    /**
     * errorLogCount is the caller's running count. Counts up to maxErrorLogCount go to the task
     * log, and later ones only to the application log; with a limit of 100, the 101st message is
     * not shown in the task.
     */
    private void onImportDataLog(String logMsg, int errorLogCount)
    {
        if (currentImportData != null) {
            if(errorLogCount > this.maxErrorLogCount) {
                log.error(logMsg);
            }
            else {
                ImportLogEventArgs args = new ImportLogEventArgs(this, logMsg, TaskItemTypeEnum.TaskData, currentImportData.getId());
                onImportLog(args);
            }
        }
        else {
            log.error(logMsg);
        }
    }

    /**
     * Null field values stay null so StringUtil.isEmpty checks treat them as missing; anything
     * else is converted with toString.
     */
    private String valueOf(IRow row, String fld) {
        Object value = row.getValue(fld);

        return value == null ? null : value.toString();
    }

    /**
     * ChangeRow holds one parsed row of the change sheet. Callers look rows up by map key and read
     * only relation and pentityId, which keeps the raw comma-separated previous-id list.
     */
    static class ChangeRow{
        public String entityId;

        public String relation;

        public String pentityId;
    }
}
