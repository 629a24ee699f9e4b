/*
 * Prepares the data for the import plug-in tests. It builds survey and business layers in the GIS
 * database, an Excel workbook of change and relation sheets, attachment and photo folders, entity
 * classes, and platform dictionary, colour and parameter rows. prepare drops and rebuilds
 * everything, so it can run again. importAll fills the in-process Neo4j graph through the import
 * runner only when business nodes are absent, so tests can share one graph. reset empties the
 * graph and the code records. The static cypher helper opens one shared Bolt driver on first use.
 */
package com.garralin.onecode.api.plugin;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.runner.ImportTaskRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Session;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test data of helper T2: two periods of survey parcels (t2_dltb2020/2021, and copies t2_xz2018/2019 with other
 * entity codes for the name-based plug-in), one business layer (t2_ywtb), a workbook with the change and relation
 * sheets, the entity classes, the ZRZY_YWFL / ZRZY_YYGX values (ids 2100-2299), the land-class colours, and the
 * YMQXFJ / YMQXJZZP folders of business types T2YDSP / T2GTDC.
 */
public class ImportFixture {
    /**
     * Dataset ids carry the gis schema prefix, while the GIS JdbcTemplate creates the same tables
     * by their bare names.
     */
    public static final String DLTB2020 = "gis.t2_dltb2020", DLTB2021 = "gis.t2_dltb2021", BIZ = "gis.t2_ywtb";
    public static final String SURVEY_BIZ = "T2GTDC", LAND_BIZ = "T2YDSP", WORKBOOK = "t2/t2_bg.xlsx";

    /**
     * Shared by all instances and opened lazily by cypher. Nothing here closes it.
     */
    private static Driver driver;
    private final JdbcTemplate jdbc;
    private final JdbcTemplate gis;
    private final ImportTaskRunner runner;

    public ImportFixture(JdbcTemplate jdbc, JdbcTemplate gis, ImportTaskRunner runner) {
        this.jdbc = jdbc;
        this.gis = gis;
        this.runner = runner;
    }

    /**
     * Resolves a path relative to the configured upload folder. WORKBOOK resolves there, and the
     * plug-ins later read it through the same relative path.
     */
    public static Path upload(String relative) {
        return UploadPathConfig.getFullPath(relative);
    }

    /** Layers, workbook, folders, entity classes and platform rows; safe to run again. */
    public void prepare() throws Exception {
        // Dropping all five tables first lets prepare run again on a database that already holds
        // them.
        for (String t : Arrays.asList("t2_dltb2020", "t2_dltb2021", "t2_xz2018", "t2_xz2019", "t2_ywtb")) {
            gis.execute("drop table if exists " + t);
        }
        for (String t : Arrays.asList("t2_dltb2020", "t2_dltb2021")) {
            gis.execute("create table " + t + " (objectid integer primary key, stma varchar, stfl varchar, bsm varchar,"
                    + " dlbm varchar, dlmc varchar, tbmj double precision, tbbh varchar, zldwdm varchar, dkbh varchar,"
                    + " shape geometry(MultiPolygon, 4527))");
        }
        // Parcel E1 (DK001) is present in both years. E2 shrinks from 2000 to 800, and E3 and E9
        // are only in 2020. E4 first appears in 2021. E9 carries class 9999, which insertClasses
        // does not define.
        parcel("t2_dltb2020", 1, "E1", "0101", "B1", "T201", "水田", 1000.5, "DK001");
        parcel("t2_dltb2020", 2, "E2", "0102", "B2", "T202", "旱地", 2000, null);
        parcel("t2_dltb2020", 3, "E3", "0101", "B3", "T201", "水田", 500, null);
        parcel("t2_dltb2020", 4, "E9", "9999", "B9", "T209", "未知地类", 100, null);
        parcel("t2_dltb2021", 1, "E1", "0101", "B1", "T201", "水田", 1000.5, "DK001");
        parcel("t2_dltb2021", 2, "E4", "0201", "B4", "T205", "城镇住宅用地", 1700, null);
        parcel("t2_dltb2021", 3, "E2", "0102", "B2", "T202", "旱地", 800, null);
        // Year 2020 gives t2_xz2018 and 2021 gives t2_xz2019. Entity ids and bsm get an X prefix,
        // zldwdm changes, and the 9999 parcel is left out.
        for (String y : Arrays.asList("2020", "2021")) { // the same parcels as years 2018/2019, other codes and area
            String xz = "t2_xz" + (Integer.parseInt(y) - 2);
            gis.execute("create table " + xz + " as select objectid, 'X' || stma as stma, stfl, 'X' || bsm as bsm,"
                    + " dlbm, dlmc, tbmj, tbbh, '4301031010010000000'::varchar as zldwdm, dkbh, shape from t2_dltb" + y
                    + " where stfl <> '9999'");
            // A create table as select copies no key, so the primary key is added afterwards.
            gis.execute("alter table " + xz + " add primary key (objectid)");
        }
        gis.execute("create table t2_ywtb (objectid integer primary key, ywbh varchar, tbbh varchar,"
                + " tbmj double precision, shape geometry(MultiPolygon, 4527))");
        // Business parcel Y1 covers x from 39500100 to 39500160 and Y2 covers 39500160 to
        // 39500200. Both lie within the 2020 parcel with objectid 1.
        gis.update("insert into t2_ywtb values (1, 'Y1', 'YW1', 400, ST_Multi(ST_MakeEnvelope(39500100, 3100000,"
                + " 39500160, 3100060, 4527))), (2, 'Y2', 'YW2', 200, ST_Multi(ST_MakeEnvelope(39500160, 3100000,"
                + " 39500200, 3100060, 4527)))");

        File workbook = upload(WORKBOOK).toFile();
        // The workbook lives in a subfolder of the upload folder, and EasyExcel does not create
        // that folder.
        workbook.getParentFile().mkdirs();
        try (ExcelWriter writer = EasyExcel.write(workbook).build()) {
            // In sheet bgb, E4 comes from E2 (1200) and from E3 (500), and E2 keeps its entity
            // code with 800.
            writer.write(rows("dqstma,sqstma,bhlx,bhmj", "E4,E2,地类变更,1200", "E4,E3,地类变更,500",
                    "E2,E2,继承原实体码,800"), EasyExcel.writerSheet(0, "bgb").build());
            // Sheet ybb is built without the rows helper, because that helper would split
            // "XE2,XE3", and the merge row needs both previous ids in one cell.
            writer.write(Arrays.asList(Arrays.asList("实体标识码", "年份", "演变关系", "备注", "上期实体标识码"),
                    Arrays.asList("XE4", "2019", "合并", "", "XE2,XE3"),
                    Arrays.asList("XE2", "2019", "属性演变", "", "XE2"),
                    Arrays.asList("XE1", "2017", "分割", "", "XE1")), EasyExcel.writerSheet(1, "ybb").build());
            // Sheet ywgx links each parcel to a business entity with an area: E4 and E2 to Y1, and
            // E4 to Y2.
            writer.write(rows("dlstma,ywstma,mj", "E4,Y1,300", "E2,Y1,100", "E4,Y2,200"),
                    EasyExcel.writerSheet(2, "ywgx").build());
        }
        Path fj = upload("t2/fj"), jzzp = upload("t2/jzzp");
        // Two files carry the project name 幸福小区项目, one of them in a subfolder, and a third belongs
        // to another project. Under DK001 there are two images whose extensions differ in case,
        // and one text file.
        write(fj.resolve("幸福小区项目-批复.pdf"), "pdf");
        write(fj.resolve("2021/幸福小区项目-红线图.png"), "png");
        write(fj.resolve("其他项目-批复.pdf"), "other");
        write(jzzp.resolve("DK001/a.jpg"), "jpg-a");
        write(jzzp.resolve("DK001/b.PNG"), "png-b");
        write(jzzp.resolve("DK001/note.txt"), "txt");

        insertClasses();
        // Removing earlier rows first keeps the fixed dictionary ids from colliding on a rerun.
        cleanupPlatform();
        // There are two dictionary trees linked by father_id. ZRZY_YWFL holds the root T2ZRZY with
        // the two business types. ZRZY_YYGX holds two roots: GUOTUDIAOCHA with ndbg, HB and SXYB,
        // and T2YWGX with T2ZY, the code that businessSetting uses.
        Object[][] dict = {{2101, "ZRZY_YWFL", null, "T2ZRZY", "T2自然资源业务"},
                {2102, "ZRZY_YWFL", 2101, SURVEY_BIZ, "国土调查"}, {2103, "ZRZY_YWFL", 2101, LAND_BIZ, "用地审批"},
                {2201, "ZRZY_YYGX", null, "GUOTUDIAOCHA", "国土调查"}, {2202, "ZRZY_YYGX", 2201, "ndbg", "年度变更"},
                {2203, "ZRZY_YYGX", 2201, "HB", "合并"}, {2204, "ZRZY_YYGX", 2201, "SXYB", "属性演变"},
                {2211, "ZRZY_YYGX", null, "T2YWGX", "T2业务关系"}, {2212, "ZRZY_YYGX", 2211, "T2ZY", "占用"}};
        for (Object[] d : dict) {
            jdbc.update("insert into platform.dict_value (id, dict_code, father_id, code, name) values (?,?,?,?,?)", d);
        }
        jdbc.update("insert into platform.color_item values ('三调地类色值','T201','#FFFF64'),"
                + " ('三调地类色值','T205','#FF0000')");
        // Each row keys one folder by a business type: the attachments under the land business and
        // the photos under the survey business.
        jdbc.update("insert into platform.sys_param values ('YMQXFJ', ?, ?), ('YMQXJZZP', ?, ?)",
                LAND_BIZ, fj.toString(), SURVEY_BIZ, jzzp.toString());
    }

    /**
     * There are two top-level classes, each with pid "" and level 1, and three level-2 children.
     * Class codes 0101, 0102 and 0201 match the stfl values of the parcels.
     */
    public void insertClasses() {
        jdbc.update("delete from t_code_entity_class");
        jdbc.update("insert into t_code_entity_class (id, pid, code, name, level) values ('t2c1','','01','农用地',1),"
                + " ('t2c11','t2c1','0101','水田',2), ('t2c12','t2c1','0102','旱地',2), ('t2c2','','02','建设用地',1),"
                + " ('t2c21','t2c2','0201','城镇住宅用地',2)");
    }

    /**
     * Deletes exactly the dictionary ids, colours and parameter keys that prepare inserts.
     */
    public void cleanupPlatform() {
        jdbc.update("delete from platform.dict_value where id between 2100 and 2299");
        jdbc.update("delete from platform.color_item where scheme_name = '三调地类色值' and code in ('T201','T205')");
        jdbc.update("delete from platform.sys_param where (param_name, param_key) in (('YMQXFJ', ?), ('YMQXJZZP', ?))",
                LAND_BIZ, SURVEY_BIZ);
    }

    /** An empty graph and no code records. */
    public void reset() {
        cypher("MATCH (n) DETACH DELETE n");
        jdbc.update("delete from t_code_record");
    }

    /** The graph the queries run on (nodes of 2020, timing relations to 2021, business relations), imported once; xmmc set on Y1. */
    public void importAll() {
        // The import runs only when no node carries the business layer's label, so later callers
        // reuse the graph already built. reset comes first, so a partial graph is not mixed in.
        if (cypher("MATCH (n:`gis.t2_ywtb`) RETURN count(n) AS c").get(0).get("c").asLong() == 0) {
            reset();
            run(Entity2TimingNodePlugin.class, nodeSetting(DLTB2020, "2020"), "{}");
            check(run(Entity2TimingRelationshipPlugin.class, timingSetting(), "{}"));
            check(run(Entity2BusinessRelationshipPlugin.class, businessSetting(DLTB2021), "{}"));
        }
        // Runs on every call, so xmmc is set even when the import was skipped.
        cypher("MATCH (n:`自然资源业务` {stma: 'Y1'}) SET n.xmmc = '幸福小区项目'");
    }

    public ExecuteResultDetail run(Class<?> plugin, JSONObject setting, String source) {
        // The runner returns one result per scanned item, and each plug-in here is expected to
        // yield exactly one.
        List<ExecuteResultDetail> results = runner.run(plugin.getName(), setting.toJSONString(), source);
        if (results.size() != 1) throw new AssertionError("one item expected: " + JSON.toJSONString(results));
        return results.get(0);
    }

    /**
     * These field names are read from the survey layers built in prepare: stma as the entity id
     * and stfl as the class code.
     */
    public static JSONObject nodeSetting(String datasetId, String year) {
        return json("datasetId", datasetId, "entityIdField", "stma", "entityClassCodeField", "stfl", "dataYear", year,
                "graphDbKey", "graph", "bizCode", SURVEY_BIZ);
    }

    /**
     * The relationship table is addressed as the workbook path followed by the sheet name, so here
     * it is "t2/t2_bg.xlsx/bgb".
     */
    public static JSONObject timingSetting() {
        return json("datasetId", DLTB2021, "entityIdField", "stma", "entityClassCodeField", "stfl", "dataYear", "2021",
                "previousDatasetId", DLTB2020, "previousEntityIdField", "stma", "previousEntityClassCodeField", "stfl",
                "previousDataYear", "2020", "graphDbKey", "graph", "relationshipTable", WORKBOOK + "/bgb",
                "relationField", "bhlx", "relationChangeAreaField", "bhmj", "relationPreviousEntityIdField", "sqstma",
                "relationCurrentEntityIdField", "dqstma", "bizCode", SURVEY_BIZ);
    }

    /**
     * Pairs the two X layers by land-class name (dlmc) instead of class code, and reads the ybb
     * sheet.
     */
    public static JSONObject nameTimingSetting() {
        return json("datasetId", "gis.t2_xz2019", "entityIdField", "stma", "dlmcField", "dlmc", "dataYear", "2019",
                "previousDatasetId", "gis.t2_xz2018", "previousEntityIdField", "stma", "previousDlmcField", "dlmc",
                "previousDataYear", "2018", "graphDbKey", "graph", "relationshipTable", WORKBOOK + "/ybb",
                "bizCode", SURVEY_BIZ);
    }

    /**
     * Links survey parcels to business entities by ywbh, using the ywgx sheet with relation code
     * T2ZY under the land business type.
     */
    public static JSONObject businessSetting(String surveyDatasetId) {
        return json("datasetId", surveyDatasetId, "entityIdField", "stma", "dataYear", "2021", "bizDatasetId", BIZ,
                "bizEntityIdField", "ywbh", "bizDataYear", "2021", "graphDbKey", "graph",
                "relationshipTable", WORKBOOK + "/ywgx", "relationDltbEntityIdField", "dlstma",
                "relationBizEntityIdField", "ywstma", "relationAreaField", "mj", "bizRelationCode", "T2ZY",
                "bizCode", LAND_BIZ);
    }

    /** Runs Cypher on the in-process graph; "k", v, ... are its parameters. */
    public static synchronized List<Record> cypher(String query, Object... params) {
        // The Bolt port comes from the Spring environment, so the driver is created only once the
        // context is running. synchronized keeps two threads from each creating a driver.
        if (driver == null) {
            String port = com.garralin.adf.dms.common.web.SpringContextUtil
                    .getBean(org.springframework.core.env.Environment.class).getProperty("neo4j.embedded.bolt-port");
            driver = GraphDatabase.driver("bolt://localhost:" + port, AuthTokens.basic("neo4j", "neo4j"));
        }
        try (Session session = driver.session()) {
            Map<String, Object> map = new java.util.HashMap<>();
            // Parameters come in key-value pairs. An odd count fails with an index error, and a
            // key that is not a String fails with a cast error.
            for (int i = 0; i < params.length; i += 2) map.put((String) params[i], params[i + 1]);
            // list() reads every record before the try block closes the session.
            return session.run(query, map).list();
        }
    }

    private static void check(ExecuteResultDetail result) {
        // A null success also fails.
        if (!Boolean.TRUE.equals(result.getSuccess())) throw new AssertionError(JSON.toJSONString(result));
    }

    private void parcel(String table, int oid, String stma, String stfl, String bsm, String dlbm, String dlmc,
                        double tbmj, String dkbh) {
        // Parcels sit in a row 100 units apart, and 2021 parcels are shifted 10 units. For
        // example, objectid 2 in 2021 gives x = 39500000 + 200 + 10 = 39500210, an envelope from
        // 39500210 to 39500310.
        int x = 39500000 + oid * 100 + (table.endsWith("2021") ? 10 : 0);
        gis.update("insert into " + table + " values (?,?,?,?,?,?,?,?,?,?, ST_Multi(ST_MakeEnvelope(?, 3100000, ?,"
                        + " 3100100, 4527)))", oid, stma, stfl, bsm, dlbm, dlmc, tbmj, String.valueOf(oid),
                "4301021010010000000", dkbh, x, x + 100);
    }

    /**
     * Each argument becomes one row, split on commas, and the first argument serves as the header
     * row.
     */
    private static List<List<String>> rows(String... lines) {
        return Arrays.stream(lines).map(l -> Arrays.asList(l.split(","))).collect(java.util.stream.Collectors.toList());
    }

    private static void write(Path file, String text) throws Exception {
        // Creates any missing parent folders, so a nested path such as 2021/… can be written
        // directly.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject json(Object... kv) {
        // Passing true keeps keys in insertion order, and the keys are given as alternating
        // key-value pairs.
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
