/*
 * Runs four import plug-ins in a fixed order and checks what each leaves in Neo4j (via cypher) and
 * in the relational tables (via jdbc). @Order fixes the order, and the order is needed. j9 draws
 * edges from the 2020 nodes that j8 loads. j11 links business parcels to the 2021 parcels that j9
 * writes. One fixture instance, built once in prepare, is shared by every test; the per-class
 * lifecycle lets the @BeforeAll and @AfterAll methods be non-static. The last test skips the
 * runner and calls GraphDatabaseWriter.importEntityRelation directly, to cover a relation file
 * with no property columns.
 */
package com.garralin.onecode.api.plugin;

import static com.garralin.onecode.api.plugin.ImportFixture.cypher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Record;

/** The four import plug-ins run through the runner's path, their results read back from the graph. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportPluginsTest extends OneCodeTestBase {
    /**
     * Shared by every ordered test; built in prepare and released only in cleanup.
     */
    private ImportFixture fx;
    /**
     * Used only by relationFileWithoutProperties, which writes edges without going through a
     * plug-in run.
     */
    @Resource
    private GraphDatabaseWriter graphDatabaseWriter;

    @BeforeAll
    void prepare() throws Exception {
        // The fixture works on the same jdbc, GIS and importTaskRunner that OneCodeTestBase gives
        // every test.
        fx = new ImportFixture(jdbc, GIS, importTaskRunner);
        fx.prepare();
        // reset runs after prepare, and the exact node and edge counts asserted below depend on
        // the state these two calls leave.
        fx.reset();
    }

    @AfterAll
    void cleanup() {
        // Runs once, after the last ordered test, whether or not earlier tests failed.
        fx.cleanupPlatform();
    }

    /** Node properties keyed by stma, of the nodes labelled with that dataset. */
    private static Map<String, Object> node(String datasetId, String stma) {
        // Parameters carry both the dataset label and the stma value. Only the first match is
        // read; with no match, get(0) errors and the test fails there rather than getting null.
        return cypher("MATCH (n:`自然资源实体`) WHERE $ds IN labels(n) AND n.stma = $s RETURN n", "ds", datasetId, "s", stma)
                .get(0).get("n").asMap();
    }

    /** "start->end yygx [edge_name] mj" of every edge of that type. */
    private static Set<String> edges(String type) {
        // A TreeSet makes the comparison independent of the order Neo4j returns edges in, and it
        // collapses identical edges into one entry.
        Set<String> edges = new TreeSet<>();
        for (Record r : cypher("MATCH (a)-[r]->(b) WHERE type(r) = $t RETURN a.node_id AS a, b.node_id AS b, r", "t", type)) {
            Map<String, Object> p = r.get("r").asMap();
            // The mj part is appended only when present, so an edge without an area ends after its
            // name. A missing yygx or edge_name prints as "null", which
            // relationFileWithoutProperties expects.
            edges.add(r.get("a").asString() + "->" + r.get("b").asString() + " " + p.get("yygx") + " " + p.get("edge_name")
                    + (p.get("mj") == null ? "" : " " + p.get("mj")));
        }
        return edges;
    }

    @Test
    @Order(1)
    void j8EntityNodes() {
        // The plug-in runs on the 2020 parcel dataset with year "2020" and no extra options.
        ExecuteResultDetail first = fx.run(Entity2TimingNodePlugin.class, ImportFixture.nodeSetting(ImportFixture.DLTB2020, "2020"), "{}");
        // E9's class 9999 is not configured: that parcel fails, the other three are loaded and recorded
        assertFalse(first.getSuccess());
        // Exactly one parcel, E9, is counted as failed.
        assertEquals(1, first.getFailCount());
        // Only nodes carrying both the dataset label and the entity label are counted, so nodes
        // from other datasets do not affect the 3.
        assertEquals(3L, cypher("MATCH (n:`gis.t2_dltb2020`:`自然资源实体`) RETURN count(n) AS c").get(0).get("c").asLong());
        Map<String, Object> e1 = node(ImportFixture.DLTB2020, "E1");
        // The node_id is the dataset id joined by "-" to a per-parcel suffix; for E1 the suffix is
        // 1.
        assertEquals("gis.t2_dltb2020-1", e1.get("node_id"));
        assertEquals("水田", e1.get("node_name"));
        assertEquals("0101", e1.get("stfl"));
        assertEquals("2020", e1.get("year"));
        assertEquals("430102", e1.get("xzqdm"));
        assertEquals("01", e1.get("code_type"));
        assertEquals("B1", e1.get("bsm"));
        assertEquals(1000.5, e1.get("tbmj")); // a number: /entitys/conditionQuery compares it as one
        // queryForObject expects exactly one t_code_record row for the dataset, holding year and
        // business class code joined by '|'.
        assertEquals("2020|T2GTDC", jdbc.queryForObject("select data_year || '|' || biz_class_code from t_code_record"
                + " where dataset_id = ?", String.class, ImportFixture.DLTB2020));

        // A second run of the same dataset and year, with default options, is refused by the
        // duplicate check.
        assertEquals("当期数据已存在", fx.run(Entity2TimingNodePlugin.class,
                ImportFixture.nodeSetting(ImportFixture.DLTB2020, "2020"), "{}").getErrorMessage());
        // With every entity class removed, the Delete duplicate strategy gets the run past the
        // duplicate check, so the class check is the one that reports.
        jdbc.update("delete from t_code_entity_class");
        try {
            assertEquals("未配置实体分类", fx.run(Entity2TimingNodePlugin.class,
                    ImportFixture.nodeSetting(ImportFixture.DLTB2020, "2020"), "{\"dataDuplicateStrategy\":\"Delete\"}")
                    .getErrorMessage());
        } finally {
            // Restoring the classes in finally keeps the later ordered tests, which need them,
            // runnable even if the assertion above fails.
            fx.insertClasses();
        }
    }

    @Test
    @Order(2)
    void j9TimingRelations() {
        JSONObject badField = ImportFixture.timingSetting();
        // Points the entity id column at a field the dataset lacks.
        badField.put("entityIdField", "nosuch");
        ExecuteResultDetail refused = fx.run(Entity2TimingRelationshipPlugin.class, badField, "{}");
        assertEquals("实体标识码字段不存在：nosuch", refused.getErrorMessage());
        // The whole run counts as one item, so refusing it gives a fail count of 1.
        assertEquals(1, refused.getFailCount()); // no entity written: the one item failed

        ExecuteResultDetail result = fx.run(Entity2TimingRelationshipPlugin.class, ImportFixture.timingSetting(), "{}");
        assertTrue(result.getSuccess(), result.getErrorMessage());
        // One item, meaning the whole dataset, succeeded.
        assertEquals(1, result.getSuccessCount());
        // not in the change table, or only inherited: 02; changed: 01
        assertEquals("02", node(ImportFixture.DLTB2021, "E1").get("code_type"));
        assertEquals("01", node(ImportFixture.DLTB2021, "E4").get("code_type"));
        assertEquals("02", node(ImportFixture.DLTB2021, "E2").get("code_type"));
        // In the edge set asserted next, E2's 2020 parcel splits into 2021-2 (1200) and 2021-3
        // (800), and E3's parcel merges into 2021-2 (500). That makes 2021-2, E4, 1700 in all. The
        // mj values read back integral, shown as "1200", not "1200.0".
        assertEquals("城镇住宅用地", node(ImportFixture.DLTB2021, "E4").get("node_name"));
        // one edge per change-table row, a same-code edge for the unchanged E1
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "gis.t2_dltb2020-1->gis.t2_dltb2021-1 ndbg 年度变更 0",
                "gis.t2_dltb2020-2->gis.t2_dltb2021-2 ndbg 年度变更 1200",
                "gis.t2_dltb2020-3->gis.t2_dltb2021-2 ndbg 年度变更 500",
                "gis.t2_dltb2020-2->gis.t2_dltb2021-3 ndbg 年度变更 800")), edges("GUOTUDIAOCHA"));
        // The 2021 record points back at the 2020 dataset as its predecessor.
        assertEquals(ImportFixture.DLTB2020, jdbc.queryForObject("select previous_dataset_id from t_code_record"
                + " where dataset_id = ?", String.class, ImportFixture.DLTB2021));
    }

    @Test
    @Order(3)
    void j10TimingRelationsByClassName() {
        // A second timing plug-in works on the xz2018 and xz2019 datasets and takes the relation
        // kind from a class name rather than a code.
        ExecuteResultDetail result = fx.run(EntityTimingRelationshipPlugin.class, ImportFixture.nameTimingSetting(), "{}");
        assertTrue(result.getSuccess(), result.getErrorMessage());
        Map<String, Object> xe4 = node("gis.t2_xz2019", "XE4");
        assertEquals("0201", xe4.get("stfl"));
        assertEquals("城镇住宅用地", xe4.get("node_name"));
        // XE4 took the new class 0201 and is coded 01, like a changed parcel in j9.
        assertEquals("01", xe4.get("code_type"));
        // 属性演变 and a row of another year (XE1, 2017) both leave the code unchanged
        assertEquals("02", node("gis.t2_xz2019", "XE2").get("code_type"));
        assertEquals("02", node("gis.t2_xz2019", "XE1").get("code_type"));
        // j9's edges share the GUOTUDIAOCHA type and are still in the graph, so this set is
        // narrowed to the xz datasets' edges.
        Set<String> edges = edges("GUOTUDIAOCHA");
        edges.removeIf(e -> !e.startsWith("gis.t2_xz"));
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "gis.t2_xz2018-1->gis.t2_xz2019-1 WEIYANBIAN 未演变",
                "gis.t2_xz2018-2->gis.t2_xz2019-2 HB 合并",
                "gis.t2_xz2018-3->gis.t2_xz2019-2 HB 合并",
                "gis.t2_xz2018-2->gis.t2_xz2019-3 SXYB 属性演变")), edges);
    }

    @Test
    @Order(4)
    void j11BusinessRelations() {
        // A business run against a dataset with no imported entities is refused before anything is
        // written.
        assertEquals("国土调查实体数据未导入", fx.run(Entity2BusinessRelationshipPlugin.class,
                ImportFixture.businessSetting("gis.t2_never_imported"), "{}").getErrorMessage());

        // This run depends on the 2021 parcel nodes that j9 wrote.
        ExecuteResultDetail result = fx.run(Entity2BusinessRelationshipPlugin.class,
                ImportFixture.businessSetting(ImportFixture.DLTB2021), "{}");
        assertTrue(result.getSuccess(), result.getErrorMessage());
        // Business nodes carry the business label plus their dataset label instead of the entity
        // label.
        Map<String, Object> y1 = cypher("MATCH (n:`自然资源业务`:`gis.t2_ywtb` {stma: 'Y1'}) RETURN n").get(0).get("n").asMap();
        assertEquals("gis.t2_ywtb-1", y1.get("node_id"));
        assertEquals("T2YDSP", y1.get("ywlx"));
        assertEquals("2021", y1.get("year"));
        // Each edge runs from a 2021 parcel to a business parcel and carries the overlap area. Y1
        // gets 300 from parcel 2 and 100 from parcel 3. Parcel 2 (E4) shares 300 + 200 = 500
        // across Y1 and Y2.
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "gis.t2_dltb2021-2->gis.t2_ywtb-1 T2ZY 占用 300",
                "gis.t2_dltb2021-3->gis.t2_ywtb-1 T2ZY 占用 100",
                "gis.t2_dltb2021-2->gis.t2_ywtb-2 T2ZY 占用 200")), edges("T2YWGX"));
    }

    @Test
    @Order(5)
    void relationFileWithoutProperties() throws Exception {
        // The upload path for the relation file named "relation1" under folder "t2-bare".
        Path csv = ImportFixture.upload("entity/t2-bare/relation1.csv");
        Files.createDirectories(csv.getParent());
        // A single row, with no header and no property columns, pairing E1 in the 2020 dataset
        // with E1 in 2021.
        Files.write(csv, "E1,E1".getBytes(StandardCharsets.UTF_8));
        // The driver is closed by try-with-resources once the import returns.
        try (Driver driver = graphDatabaseWriter.getNeo4jDriver("graph")) {
            graphDatabaseWriter.importEntityRelation(driver, "T2BARE", ImportFixture.DLTB2020, ImportFixture.DLTB2021,
                    Collections.emptySet(), "t2-bare", "relation1");
        }
        // With an empty property set, the edge gets no yygx, edge_name or mj.
        assertEquals(Collections.singleton("gis.t2_dltb2020-1->gis.t2_dltb2021-1 null null"), edges("T2BARE"));
        // Removes the T2BARE edges this test created; the returned records are ignored.
        cypher("MATCH ()-[r:T2BARE]->() DELETE r");
    }
}
