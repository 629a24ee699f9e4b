/*
 * Imports the full fixture graph once with importAll, then checks the JSON that the query
 * endpoints return for it: entity search, condition search, lookup by bsm, the through queries,
 * attachments and field photos. Every test only issues query requests against that one import, so
 * the tests carry no @Order. The expected values follow from the fixture data the plug-in tests
 * also load. For example, E4's 1700 in 2021 is the 1200 + 500 merge, and its 500 of business
 * occupancy is the sum 300 + 200.
 */
package com.garralin.onecode.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;
import com.garralin.onecode.api.plugin.ImportFixture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Entity, condition, through, bsm and attachment queries through the controllers on the graph the plug-ins imported (ImportFixture). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GraphQueryTest extends OneCodeTestBase {
    /**
     * Built and imported once in importGraph, then shared by all tests.
     */
    private ImportFixture fx;

    @BeforeAll
    void importGraph() throws Exception {
        fx = new ImportFixture(jdbc, GIS, importTaskRunner);
        fx.prepare();
        fx.importAll();
    }

    @AfterAll
    void cleanup() {
        fx.cleanupPlatform();
    }

    /**
     * Collects one key from each object into a set, so order and duplicates are dropped; an object
     * missing the key adds null.
     */
    private static Set<String> values(JSONArray list, String key) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < list.size(); i++) set.add(list.getJSONObject(i).getString(key));
        return set;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Checks the body's code field, not the HTTP status, and only that the message contains the
     * fragment; the full response is the failure message.
     */
    private static void assertError(JSONObject response, String message) {
        assertEquals(500, response.getIntValue("code"), response.toJSONString());
        assertTrue(response.getString("message").contains(message), response.getString("message"));
    }

    @Test
    void j13EntityQuery() {
        // Page 0 with 3 rows per page: total counts every match, while data holds only the first
        // page.
        JSONObject page = post("/entitys/query", JSON.parseObject("{xzqdm:'430102000000', page:0, rows:3}"));
        assertEquals(4, page.getLongValue("total")); // the 01-coded: E1, E2, E3 of 2020 and E4 of 2021
        assertEquals(3, page.getJSONArray("data").size());

        // The duplicated class id still yields a result; only the first row is read.
        JSONObject e4 = post("/entitys/query", JSON.parseObject("{entityClassIds:'0201,0201', xzqdm:'430102'}"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("E4", e4.getString("entityID"));
        // originalDltbID is the node id of the entity's 01-coded parcel, here the 2021 one.
        assertEquals("gis.t2_dltb2021-2", e4.getString("originalDltbID"));
        assertEquals("城镇住宅用地", e4.getString("className"));
        assertEquals("建设用地", e4.getString("parentClassName"));

        // entities touching a T2YDSP business parcel, each given by its 01-coded parcel
        JSONArray biz = post("/entitys/query", JSON.parseObject("{ywlxCodes:'T2YDSP'}")).getJSONArray("data");
        // E2 is reported by its 2020 parcel and E4 by its 2021 parcel.
        assertEquals(set("gis.t2_dltb2020-2", "gis.t2_dltb2021-2"), values(biz, "originalDltbID"));
        // Relation type and entity id filters combine: E4 has T2ZY edges.
        assertEquals(1, post("/entitys/query", JSON.parseObject("{yygxCodes:'T2ZY', entityID:'E4'}")).getLongValue("total"));
        // E1 and E2 have ndbg edges in both years and still count once: E1, E2, E3, E4
        assertEquals(4, post("/entitys/query", JSON.parseObject("{yygxCodes:'ndbg'}")).getLongValue("total"));
    }

    @Test
    void j15ConditionQuery() {
        // The %s is the area threshold filled in below; the 2020 condition and the 2021 condition
        // must both hold for the same entity.
        String conditions = "{conditions:[{year:'2020', field:'dlmc', operator:'等于', value:'旱地'},"
                + " {year:'2021', field:'tbmj', operator:'大于', value:'%s'}]}";
        // E2 (旱地 in 2020) became E4 (1700) and E2 (800) in 2021: compared as numbers, 1700 > 900
        JSONArray found = post("/entitys/conditionQuery", JSON.parseObject(String.format(conditions, "900")))
                .getJSONArray("data");
        // Only E2 passes, and it is reported by its 2020 parcel.
        assertEquals(set("gis.t2_dltb2020-2"), values(found, "originalDltbID"));
        // 1800 is above both 1700 and 800, so nothing matches.
        assertEquals(0, post("/entitys/conditionQuery", JSON.parseObject(String.format(conditions, "1800")))
                .getLongValue("total"));

        assertError(post("/entitys/conditionQuery", JSON.parseObject("{conditions:[]}")), "条件不能为空");
        // An operator outside the supported set is rejected with an error rather than ignored.
        assertError(post("/entitys/conditionQuery", JSON.parseObject(
                "{conditions:[{year:'2020', field:'dlmc', operator:'像', value:'旱地'}]}")), "不支持的运算符");
    }

    @Test
    void j16ByBsm() {
        JSONObject tb = get("/dltb/byBSM?bsm=B1").getJSONObject("data");
        // B1 is on both E1 parcels, in 2020 and in 2021; the later year wins.
        assertEquals("gis.t2_dltb2021-1", tb.getString("tbID")); // the newer of the two B1 parcels
        assertEquals("2021", tb.getString("year"));
        assertEquals("水田", tb.getString("entityClassName"));
        assertEquals("#FFFF64", tb.getString("color"));
        assertEquals("国土调查", tb.getString("bizName"));
        assertEquals("T2ZRZY", tb.getString("bizGroupCode"));
        // An unknown bsm gives a code-500 body, not empty data.
        assertError(get("/dltb/byBSM?bsm=NOPE"), "未查询到实体数据");
    }

    @Test
    void j17ThroughQuery() {
        // Starting from parcel 2021-2, which is E4's 01-coded parcel.
        JSONObject r = get("/dltb/throughQuery?dltbID=gis.t2_dltb2021-2").getJSONObject("data");
        assertEquals("E4", r.getString("entityId"));
        // Years are compared as a list, so their ascending order is part of the contract.
        assertEquals(Arrays.asList("2020", "2021"), r.getJSONArray("throughYears").toJavaList(String.class));
        JSONArray nodes = r.getJSONArray("nodes");
        // containsAll, because the nodes also include the business group node.
        assertTrue(values(nodes, "tbID").containsAll(set("gis.t2_dltb2021-2", "gis.t2_dltb2020-2", "gis.t2_dltb2020-3")));
        // Y1 and Y2 share business type, year and relation: one group, its area the sum of E4's shares
        JSONObject group = null;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.getJSONObject(i).containsKey("bizTbs")) group = nodes.getJSONObject(i);
        }
        assertEquals(set("gis.t2_ywtb-1", "gis.t2_ywtb-2"), values(group.getJSONArray("bizTbs"), "tbID"));
        // The group's area is 300 + 200, E4's shares of Y1 and Y2.
        assertEquals(500.0, group.getDoubleValue("tbmj"), 1e-9);
        assertEquals("用地审批", group.getString("bizName"));
        Set<String> edges = new HashSet<>();
        JSONArray edgeList = r.getJSONArray("edges");
        for (int i = 0; i < edgeList.size(); i++) {
            JSONObject e = edgeList.getJSONObject(i);
            // The group's id is not fixed by the test, so it is replaced by "group". getDouble
            // makes areas print as "1200.0".
            edges.add(e.getString("from") + ">" + e.getString("to").replace(group.getString("tbID"), "group") + " "
                    + e.getString("relationName") + " " + e.getDouble("mj"));
        }
        // Only edges leading into 2021-2 and out of it to the group appear; 2020-2's edge to
        // 2021-3 is left out.
        assertEquals(set("gis.t2_dltb2020-2>gis.t2_dltb2021-2 年度变更 1200.0",
                "gis.t2_dltb2020-3>gis.t2_dltb2021-2 年度变更 500.0", "gis.t2_dltb2021-2>group 占用 500.0"), edges);
        // An id with no parcel behind it gives an error.
        assertError(get("/dltb/throughQuery?dltbID=gis.t2_dltb2021-99"), "数据不存在");
    }

    @Test
    void j18ThroughQueryAllLevels() {
        JSONObject r = get("/dltb/throughQuery2?dltbID=gis.t2_dltb2020-2").getJSONObject("data");
        // From 2020-2 the result reaches both successors but not 2020-3, which also feeds 2021-2;
        // hence two edges.
        assertEquals(set("gis.t2_dltb2020-2", "gis.t2_dltb2021-3", "gis.t2_dltb2021-2"), values(r.getJSONArray("nodes"), "tbID"));
        assertEquals(2, r.getJSONArray("edges").size());
        assertEquals(Arrays.asList("2020", "2021"), r.getJSONArray("throughYears").toJavaList(String.class));
    }

    @Test
    void j22Attachments() throws Exception {
        JSONArray files = get("/dltb/attachment?tbID=gis.t2_ywtb-1").getJSONArray("data");
        // The names include the 2021 entry; the other project's file is filtered out.
        assertEquals(set("幸福小区项目-批复.pdf", "2021"), values(files, "name")); // 其他项目-批复.pdf left out
        String pdf = ImportFixture.upload("t2/fj/幸福小区项目-批复.pdf").toString();
        // The URI variables let the path go in encoded; the body is the file content itself.
        assertEquals("pdf", rest.getForObject("/dltb/attachment/preview?tbID={t}&filePath={p}", String.class,
                "gis.t2_ywtb-1", pdf));
        // A path that climbs out of the attachment folder with ".." is refused as missing.
        String outside = ImportFixture.upload("t2/fj").toString() + "/../t2_bg.xlsx";
        assertError(JSON.parseObject(rest.getForObject("/dltb/attachment/preview?tbID={t}&filePath={p}", String.class,
                "gis.t2_ywtb-1", outside)), "附件不存在");
    }

    @Test
    void j23Photos() {
        JSONArray photos = get("/dltb/jzzp?dltbID=gis.t2_dltb2021-1").getJSONArray("data");
        // Both extensions are listed whatever their case.
        assertEquals(set("a.jpg", "b.PNG"), values(photos, "name"));
        String jpg = ImportFixture.upload("t2/jzzp/DK001/a.jpg").toString();
        assertEquals("jpg-a", rest.getForObject("/dltb/jzzp/preview?tbID={t}&filePath={p}", String.class,
                "gis.t2_dltb2021-1", jpg));
        // Parcel 2021-2 has no plot number, so its photo lookup gives an error.
        assertError(get("/dltb/jzzp?dltbID=gis.t2_dltb2021-2"), "地块编号为空");
    }
}
