/*
 * Loads entity nodes and relations into a Neo4j graph in two steps. First the caller writes CSV
 * rows with appendEntityNode or appendEntityRelation. Then importEntityNode or
 * importEntityRelation has the server run LOAD CSV from a URL built on baseUrl. The CSV column
 * order must match the iteration order of the propertyFields set passed to the import. Around the
 * imports it creates constraints and indexes, waits for an index to reach ONLINE, and
 * batch-deletes every node under a dataset label. Drivers come from getNeo4jDriver for a data
 * source key.
 */
package com.garralin.onecode.api.plugin;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.onecode.api.constants.CodingConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.annotation.Resource;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GraphDatabaseWriter {
    private static final Logger log = LoggerFactory.getLogger(GraphDatabaseWriter.class);

    /**
     * Defaults to null when the property is missing, in which case string concatenation makes
     * every file URL start with "null".
     */
    @Value("${neo4j.baseUrl:#{null}}")
    private String baseUrl;

    @Resource
    private DataSourceManager dataSourceManager;


    /**
     * Builds a new Driver from the URL and credentials of the named data source on each call. The
     * driver is not kept here, so the caller owns it and must close it.
     */
    public Driver getNeo4jDriver(String dbKey) {
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dbKey);

        return GraphDatabase.driver(dataSourceDTO.getUrl(), AuthTokens.basic(dataSourceDTO.getUserName(), dataSourceDTO.getPassword()));
    }

    public void addGraphIndex(Driver driver) {
        // Locks on the Class object rather than the instance, so calls from every
        // GraphDatabaseWriter instance run one at a time.
        synchronized (this.getClass()) {
            try (Session session = driver.session()) {
                // 1. 核心约束 (唯一性)
                session.run(String.format("CREATE CONSTRAINT IF NOT EXISTS ON (n:`%s`) ASSERT n.%s IS UNIQUE",
                        CodingConstants.TAG_ENTITY, CodingConstants.N_node_id));

                // 2. stma 查询索引
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)",
                        CodingConstants.TAG_ENTITY, CodingConstants.N_EntityID));

                // 3. stfl 查询索引
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)",
                        CodingConstants.TAG_ENTITY, CodingConstants.N_EntityClass));

                // 4. 行政区代码过滤索引
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)",
                        CodingConstants.TAG_ENTITY, CodingConstants.N_xzqdm));

                // 5. 业务事件节点索引
                session.run(String.format("CREATE INDEX IF NOT EXISTS FOR (n:`%s`) ON (n.%s)",
                        CodingConstants.TAG_BIZ, CodingConstants.N_ywlx));
            } catch (Exception e) {
                // Any failure is only logged, and statements after the failing one in the block
                // are not run.
                log.error("图库索引创建失败", e);
            }
        }
    }

    public boolean deleteNode(Driver driver, String datasetId){
        try (Session session = driver.session()) {
            // The dataset id is used as a node label, backtick-quoted, and the inner query yields
            // internal node ids for APOC to iterate.
            String iterateQuery = String.format("MATCH (n:%s) return id(n) as id", quoteName(datasetId));
            // apoc.periodic.iterate deletes the nodes in batches of 50000 per transaction,
            // detaching their relationships first, so a large dataset is not removed in one
            // transaction.
            Result result = session.run("Call apoc.periodic.iterate($iterateQuery, $actionQuery, {batchSize:50000}) yield batches, total return batches, total",
                    Values.parameters("iterateQuery", iterateQuery, "actionQuery", "MATCH (n) WHERE id(n) = id DETACH DELETE n"));
            // Logs the single summary row with the batch count and total processed, then returns
            // true; any exception yields false instead.
            log.info(result.next().toString());
            return true;
        }catch (Exception e){
            log.error("删除节点失败",e);
        }
        return false;
    }

    public String getTempPath(String tempName) {
        // For example, a tempName of "a.csv" gives <uploadPath>/entity/a.csv, using the platform
        // separator.
        return UploadPathConfig.getUploadPath() + File.separator + "entity" + File.separator + tempName;
    }

    public void appendEntityNode(BufferedWriter csvWriter, LinkedHashMap<String, String> nodePropertys) throws IOException {
        // 拼接数据
        StringBuilder stringBuilder = new StringBuilder();
        // 属性字段
        for (String key : nodePropertys.keySet()) {
            // Values are written in the map's insertion order, and no header row is written.
            // StringBuilder.append turns a null value into the text "null".
            stringBuilder.append(replaceSpecialStr(nodePropertys.get(key))).append(",");
        }
        // 多余的逗号去掉
        csvWriter.write(stringBuilder.toString(), 0, stringBuilder.length() - 1);
        // 换行
        csvWriter.newLine();
    }

    public void importEntityNode(Driver driver, String tag, String datasetId, Set<String> propertyFields, String csvPath, String csvName) {

        // The LOAD CSV URL points at an HTTP endpoint under baseUrl that serves the file by path
        // and name, so the Neo4j server must be able to reach baseUrl.
        String fileUrl = baseUrl + "/input/csv?path=" + csvPath + "&fileName=" + csvName;
        try (Session session = driver.session()) {
            StringBuilder stringBuilder = new StringBuilder();
            // MERGE on the node id key taken from column 0 makes re-imports idempotent. ON CREATE
            // means properties are set only for newly created nodes, and existing nodes keep their
            // old values.
            stringBuilder.append(String.format("USING PERIODIC COMMIT 1000 Load CSV From $fileUrl as line with line Merge (c:%s {%s: line[0]}) on Create set "
                    , quoteName(tag) + ":" + quoteName(datasetId), CodingConstants.N_node_id));
            int startIndex = 0;
            for (String name : propertyFields) {
                // Columns are numbered from 0, so the first property also reads column 0, the same
                // column used as the node id. The N_tbmj field is converted with toFloat, and
                // every other field stays a string.
                stringBuilder.append(String.format(CodingConstants.N_tbmj.equals(name) ? "c.%s= toFloat(line[%d])," : "c.%s= line[%d],", quoteName(name), startIndex));
                startIndex++;
            }
            // Drops the trailing comma left by the loop. With an empty propertyFields this cuts
            // the final space of "set ", which leaves an empty SET clause.
            String cql = stringBuilder.substring(0, stringBuilder.length() - 1);
            session.run(cql, Values.parameters("fileUrl", fileUrl));
        }
    }

    public void appendEntityRelation(BufferedWriter csvWriter,
                                     String startId,
                                     String endId,
                                     LinkedHashMap<String, String> relationProperty) throws IOException {
        // 拼接
        StringBuilder stringBuilder = new StringBuilder();
        // 起始节点
        stringBuilder.append(replaceSpecialStr(startId)).append(",");
        // 末位节点
        stringBuilder.append(replaceSpecialStr(endId)).append(",");
        // 属性字段
        for (String key : relationProperty.keySet()) {
            // The row layout is start id, end id, then the property values, matching
            // importEntityRelation's reads of line[0], line[1] and line[2] onward.
            stringBuilder.append(replaceSpecialStr(relationProperty.get(key))).append(",");
        }
        // 不把最后一个逗号写入文件
        csvWriter.write(stringBuilder.toString(), 0, stringBuilder.length() - 1);
        // 换行
        csvWriter.newLine();
    }

    public void importEntityRelation(Driver driver, String relationType, String startTag, String endTag,
                                     Set<String> propertyFields, String csvPath, String csvName) {
        String fileUrl = baseUrl + "/input/csv?path=" + csvPath + "&fileName=" + csvName;
        try (Session session = driver.session()) {
            // Property columns start at index 2 because columns 0 and 1 hold the start and end
            // ids.
            int startIndex = 2;
            StringBuilder stringBuilder = new StringBuilder();
            for (String name : propertyFields) {
                stringBuilder.append(String.format("%s:line[%d],", quoteName(name), startIndex));
                startIndex++;
            }
            // Both endpoints are matched on N_EntityID, not on the node id key used when nodes are
            // merged. MERGE with an inline property map creates a new relationship whenever any
            // property differs. A row whose endpoint is missing is skipped.
            String cql = String.format("USING PERIODIC COMMIT 1000 Load CSV From $fileUrl as line with line " +
                            "Match (start:%s {%s:line[0]}),(end:%s {%s:line[1]}) " +
                            "Merge (start)-[r:%s {%s}]->(end)",
                    quoteName(startTag), CodingConstants.N_EntityID, quoteName(endTag), CodingConstants.N_EntityID,
                    quoteName(relationType), stringBuilder.length() == 0 ? "" : stringBuilder.substring(0, stringBuilder.length() - 1));
            session.run(cql, Values.parameters("fileUrl", fileUrl));
        }
    }

    /**
     * 检查指定标签和属性上的索引是否已 ONLINE
     */
    public void checkIndexOnline(Driver driver, String label, String property) throws InterruptedException {
        // Polls once a second for up to 300 tries, so the wait is at most about five minutes plus
        // query time.
        int maxWaitSeconds = 300; // 避免死循环，最多等 5 分钟
        int currentWait = 0;
        boolean isOnline = false;

        // 按标签和属性查询对应索引的状态
        String checkQuery = String.format(
                "SHOW INDEXES YIELD labelsOrTypes, properties, state " +
                        "WHERE %s IN labelsOrTypes AND %s IN properties " +
                        "RETURN state", quoteString(label), quoteString(property));

        try (Session checkSession = driver.session()) {

            while (currentWait < maxWaitSeconds) {
                // Label and property are embedded as escaped string literals because SHOW INDEXES
                // is built by string formatting here.
                Result result = checkSession.run(checkQuery);
                // 只有一条记录，用 single() 提取值
                if (result.hasNext()) {
                    // single() throws if more than one index matches the label and property. If no
                    // index matches, hasNext is false and the loop keeps waiting until the
                    // timeout.
                    String state = result.single().get("state").asString();

                    if ("ONLINE".equalsIgnoreCase(state)) {
                        isOnline = true;
                        break; // 索引已经建好，跳出循环
                    } else if ("FAILED".equalsIgnoreCase(state)) {
                        throw new RuntimeException("Neo4j 内部索引构建失败，状态为 FAILED。");
                    }
                    // 如果是 POPULATING (正在构建中)，会走到这里，等待 1 秒后继续
                }

                Thread.sleep(1000); // 每秒询问一次
                currentWait++;
            }

        }

        // Reached after all 300 polls without ONLINE, or when no matching index ever appeared.
        if (!isOnline) {
            throw new RuntimeException("严重异常：等待索引创建超时 (" + maxWaitSeconds + "s)，为防死循环已强制中断！");
        }
    }

    private static String quoteName(String name) {
        // Wraps a name in backticks and doubles any inner backtick, so a`b becomes `a``b`. A null
        // input becomes `null`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteString(String value) {
        // Escapes backslashes before quotes so the added escapes are not doubled again, turning
        // a'b into 'a\'b'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Applies CSV quoting. A field containing a quote, comma, CR or LF is wrapped in double
     * quotes, with any inner quotes doubled. For example, 5"x becomes "5""x" and a,b becomes
     * "a,b". A null input is returned unchanged.
     */
    private String replaceSpecialStr(String strValue) {
        if (strValue == null) {
            return strValue;
        }
        boolean hasSpecial = false;
        if (strValue.contains("\"")) {
            strValue = strValue.replace("\"", "\"\"");
            hasSpecial = true;
        }
        if (strValue.contains(",") || strValue.contains("\r") || strValue.contains("\n")) {
            hasSpecial = true;
        }
        if (hasSpecial) {
            strValue = "\"" + strValue + "\"";
        }
        return strValue;
    }


}
