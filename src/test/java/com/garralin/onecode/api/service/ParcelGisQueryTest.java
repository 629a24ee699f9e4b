/*
 * Builds three PostGIS tables in SRID 4527 with fixed-offset boxes, seeds entity classes, and
 * imports the parcel table once through Entity2TimingNodePlugin. The tests then hit the parcel
 * endpoints for attributes, special data, field survey rows and spatial entity search. Each case
 * is decided by its geometry. A special-data feature is reported only if it meets a parcel's
 * interior, and a query line finds only the parcels it crosses in a dataset that has been coded.
 * Each test reads the shared data; only fieldSurveyRowsOfParcelBsm adds its own parameter row, and
 * it removes that row again.
 */
package com.garralin.onecode.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;
import com.garralin.onecode.api.plugin.Entity2TimingNodePlugin;
import com.garralin.onecode.api.plugin.Entity2TimingNodeSettingParams;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.locationtech.jts.io.WKTReader;

/** Parcel attributes, special data, field survey rows and spatial entity query over t3_ layers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ParcelGisQueryTest extends OneCodeTestBase {

    /**
     * Base coordinates in SRID 4527; every shape sits at an offset from them.
     */
    static final int X = 39500000, Y = 3400000;

    static String box(int x1, int x2) {
        // A 100-unit-high box spanning X + x1 to X + x2. box(0, 100) is 39500000..39500100 by
        // 3400000..3400100.
        return String.format("ST_MakeEnvelope(%d, %d, %d, %d, 4527)", X + x1, Y, X + x2, Y + 100);
    }

    @BeforeAll
    void setUp() {
        GIS.execute("drop table if exists t3_dltb, t3_zx, t3_wyhc");
        GIS.execute("create table t3_dltb (objectid int primary key, bsm varchar, dlbm varchar, dlmc varchar,"
                + " tbmj numeric, tbbh varchar, zldwdm varchar, dkbh varchar, stbsm varchar, stfldm varchar,"
                + " shape geometry(Polygon, 4527))");
        // Three parcels 100 units wide with gaps between them, at x offsets 0–100, 200–300 and
        // 400–500. Parcel 1 is class T3A1; parcels 2 and 3 are class T3B.
        GIS.execute("insert into t3_dltb values"
                + " (1, 'T3000001', '0101', '水田', 100, '1', '330102001001', 'D1', 'T3E1', 'T3A1', " + box(0, 100) + "),"
                + " (2, 'T3000002', '0102', '水浇地', 100, '2', '330102001001', 'D2', 'T3E2', 'T3B', " + box(200, 300) + "),"
                + " (3, 'T3000003', '0103', '旱地', 100, '3', '330102001001', 'D3', 'T3E3', 'T3B', " + box(400, 500) + ")");
        // special data: two features meet parcel 1's interior, one only touches its edge, one lies elsewhere
        GIS.execute("create table t3_zx (objectid int primary key, name varchar, shape geometry(Polygon, 4527))");
        // 甲区 (50–150) and 乙区, a 10×10 square inside parcel 1, meet its interior. 邻接 (-100–0)
        // shares only the edge x = 0. 远处 (400–450) lies over parcel 3.
        GIS.execute("insert into t3_zx values (1, '甲区', " + box(50, 150) + "),"
                + " (2, '乙区', ST_MakeEnvelope(" + (X + 10) + ", " + (Y + 10) + ", " + (X + 20) + ", " + (Y + 20) + ", 4527)),"
                + " (3, '邻接', " + box(-100, 0) + "), (4, '远处', " + box(400, 450) + ")");
        GIS.execute("create table t3_wyhc (objectid serial primary key, dkbsm varchar, hcjg varchar, kzxx varchar)");
        // Two rows for parcel 1's bsm and one for parcel 2's.
        GIS.execute("insert into t3_wyhc (dkbsm, hcjg, kzxx) values ('T3000001', '一致', 'k1'),"
                + " ('T3000001', '不一致', 'k2'), ('T3000002', '一致', 'k3')");

        // Both tables are emptied so that only this class's records and classes exist during these
        // tests.
        jdbc.update("delete from t_code_record");
        jdbc.update("delete from t_code_entity_class");
        // Only T3A lists special datasets. T3A1 has null, so it must look to its parent, and T3B
        // has an empty list.
        jdbc.update("insert into t_code_entity_class (id, pid, code, name, level, special_datasets) values"
                + " ('t3a', '', 'T3A', '耕地', 1, '[{\"datasetId\":\"gis.t3_zx\",\"name\":\"专项\"}]'),"
                + " ('t3a1', 't3a', 'T3A1', '水田', 2, null), ('t3b', '', 'T3B', '园地', 1, '[]')");

        Entity2TimingNodeSettingParams setting = new Entity2TimingNodeSettingParams();
        setting.setDatasetId("gis.t3_dltb");
        setting.setEntityIdField("stbsm");
        setting.setEntityClassCodeField("stfldm");
        setting.setDataYear("2023");
        setting.setGraphDbKey("graph");
        setting.setBizCode("T3YW");
        // runImport drives the plug-in directly; only the first result is checked, and it must
        // succeed.
        List<ExecuteResultDetail> results = runImport(Entity2TimingNodePlugin.class, setting, "{}");
        assertTrue(results.get(0).getSuccess(), results.get(0).getErrorMessage());
    }

    /**
     * Returns a list, unlike a set, so tests can assert order.
     */
    static List<String> names(JSONArray array, String key) {
        return array.stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    @Test
    void attributeWithoutHiddenFieldsAndGeometryIn4490() throws Exception {
        JSONObject data = get("/dltb/att?tbID=gis.t3_dltb-1").getJSONObject("data");
        List<String> fields = names(data.getJSONArray("fields"), "name");
        assertTrue(fields.contains("bsm") && fields.contains("dlmc"), fields.toString());
        // objectid is a column of the table but is kept out of the listed fields.
        assertFalse(fields.contains("objectid"), fields.toString());
        JSONObject feature = data.getJSONArray("data").getJSONObject(0);
        assertEquals("T3000001", feature.getJSONObject("attributes").getString("bsm"));
        // The expected geometry is PostGIS's own transform to SRID 4490. The 1e-7 tolerance
        // absorbs small coordinate differences between the two transforms.
        String expected = GIS.queryForObject("select ST_AsText(ST_Transform(shape, 4490)) from t3_dltb where objectid = 1", String.class);
        WKTReader reader = new WKTReader();
        assertTrue(reader.read(expected).equalsExact(reader.read(feature.getString("geometry")), 1e-7),
                feature.getString("geometry"));

        // An id without the "-" separator is rejected, and the message echoes it.
        assertEquals("图斑id不正确:gis.t3_dltb1", get("/dltb/att?tbID=gis.t3_dltb1").getString("message"));
    }

    @Test
    void specialDataOfNearestAncestorOverlappingParcel() {
        JSONObject response = get("/dltb/specialData?dltbID=gis.t3_dltb-1");
        JSONArray results = response.getJSONArray("data");
        // One result per overlapping feature, each holding a single feature; 邻接 and 远处 are not
        // included.
        assertEquals(2, results.size(), response.toJSONString());
        for (int i = 0; i < 2; i++) {
            JSONObject one = results.getJSONObject(i);
            assertEquals("gis.t3_zx", one.getString("id"));
            assertEquals(1, one.getJSONArray("data").size());
            assertEquals(i == 0 ? "甲区" : "乙区",
                    one.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getString("name"));
        }

        // T3B's empty list is reported as unconfigured, naming the class code.
        assertEquals("T3B实体分类未配置专项数据", get("/dltb/specialData?dltbID=gis.t3_dltb-2").getString("message"));
    }

    @Test
    void fieldSurveyRowsOfParcelBsm() {
        // Maps business code T3YW to the survey table. The upsert keeps a rerun from failing on an
        // existing (param_name, param_key) row.
        jdbc.update("insert into platform.sys_param (param_name, param_key, value) values ('YMQXWY', 'T3YW', 't3_wyhc')"
                + " on conflict (param_name, param_key) do update set value = excluded.value");
        JSONObject data = get("/dltb/wyhc?dltbID=gis.t3_dltb-1").getJSONObject("data");
        // Only rows whose dkbsm equals parcel 1's bsm come back, in insertion order.
        assertEquals(List.of("一致", "不一致"), data.getJSONArray("data").stream()
                .map(o -> ((JSONObject) o).getJSONObject("attributes").getString("hcjg")).collect(Collectors.toList()));
        // objectid and kzxx are not listed as fields.
        assertEquals(List.of("dkbsm", "hcjg"), names(data.getJSONArray("fields"), "name"));

        jdbc.update("delete from platform.sys_param where param_name = 'YMQXWY' and param_key = 'T3YW'");
        assertEquals("未配置外业信息表", get("/dltb/wyhc?dltbID=gis.t3_dltb-1").getString("message"));
    }

    @Test
    void spatialQueryFindsEntitiesOfCodedDatasets() {
        JSONObject body = new JSONObject();
        body.put("datasetIds", "gis.t3_dltb,gis.t3_zx");
        // A horizontal line at y offset 50 from x 50 to 250. It crosses parcels 1 and 2 and also
        // 甲区 in t3_zx.
        body.put("geometry", String.format("LINESTRING(%d %d, %d %d)", X + 50, Y + 50, X + 250, Y + 50));
        JSONObject response = post("/entitys/spatialQuery", body);
        assertEquals(2L, response.getLongValue("total"), response.toJSONString());
        // Only t3_dltb was imported, so 甲区 gives no entity; entities come back ordered by stbsm
        // here.
        assertEquals(List.of("T3E1", "T3E2"), names(response.getJSONArray("data"), "entityID"));
        assertEquals("水田", response.getJSONArray("data").getJSONObject(0).getString("className"));

        body.put("datasetIds", "gis.t3_zx");
        // With only an uncoded dataset listed, the query is refused.
        assertTrue(post("/entitys/spatialQuery", body).getString("message").contains("数据集未赋码"));
    }
}
