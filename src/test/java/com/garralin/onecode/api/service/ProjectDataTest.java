/*
 * Builds a project layer with five features, two catalog nodes, and two resource rows, then checks
 * /relate/projectData. It groups features by the node's name field into a count, an area sum and a
 * bounding box, filters by keyword, and reports a missing field config as an error message. Each
 * test calls setUpData itself, so each starts from the same rows. In the worked case, 项目甲's areas
 * 1.5 + 2.5 give 4.0, and its boxes (0,0)–(100,100) and (200,50)–(300,300) give an extent from X,
 * Y to X + 300, Y + 300.
 */
package com.garralin.onecode.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;

import org.junit.jupiter.api.Test;

/** Per project name, parcel count, area sum and extent from a catalog node's dataset. */
class ProjectDataTest extends OneCodeTestBase {

    static final int X = 39500000, Y = 3400000;

    static String box(int x1, int y1, int x2, int y2) {
        // The envelope spans X + x1 to X + x2 and Y + y1 to Y + y2 in SRID 4527.
        return String.format("ST_MakeEnvelope(%d, %d, %d, %d, 4527)", X + x1, Y + y1, X + x2, Y + y2);
    }

    void setUpData() {
        GIS.execute("drop table if exists t3_xm");
        GIS.execute("create table t3_xm (objectid int primary key, xmmc varchar, tbmj numeric, shape geometry(Polygon, 4527))");
        // Rows 4 and 5 have a null and an empty name; the group count of 2 below shows neither
        // forms a group.
        GIS.execute("insert into t3_xm values (1, '项目甲', 1.5, " + box(0, 0, 100, 100) + "),"
                + " (2, '项目甲', 2.5, " + box(200, 50, 300, 300) + "), (3, '项目乙', 3, " + box(500, 0, 600, 100) + "),"
                + " (4, null, 9, " + box(0, 0, 10, 10) + "), (5, '', 9, " + box(0, 0, 10, 10) + ")");
        jdbc.update("delete from platform.app_catalog_node where node_id like 't3-%'");
        jdbc.update("delete from platform.res_catalog_node where node_id like 't3-%'");
        // The rows are inserted by position, with no column list; t3-node2 points at a resource
        // whose area field is null.
        jdbc.update("insert into platform.app_catalog_node values ('t3-node', 'T3项目', 't3-res'), ('t3-node2', 'T3无面积', 't3-res2')");
        jdbc.update("insert into platform.res_catalog_node values ('t3-res', 'gis.t3_xm', 'xmmc', 'tbmj'),"
                + " ('t3-res2', 'gis.t3_xm', 'xmmc', null)");
    }

    @Test
    void projectDataGroupsByName() {
        setUpData();
        JSONObject response = get("/relate/projectData?nodeId=t3-node");
        JSONArray data = response.getJSONObject("data").getJSONArray("data");
        assertEquals(2, data.size(), response.toJSONString());
        // Group order is not asserted, so 项目甲 is picked out by name.
        JSONObject jia = data.getJSONObject(0).getJSONObject("attributes").getString("xmmc").equals("项目甲")
                ? data.getJSONObject(0) : data.getJSONObject(1);
        assertEquals(2, jia.getJSONObject("attributes").getIntValue("f_count"));
        assertEquals(4.0, jia.getJSONObject("attributes").getDoubleValue("tbmj"), 1e-9);
        JSONObject extent = jia.getJSONObject("extent");
        assertEquals(X, extent.getDoubleValue("xmin"), 1e-6);
        assertEquals(Y, extent.getDoubleValue("ymin"), 1e-6);
        assertEquals(X + 300, extent.getDoubleValue("xmax"), 1e-6);
        assertEquals(Y + 300, extent.getDoubleValue("ymax"), 1e-6);
    }

    @Test
    void keywordAndMissingFieldConfig() {
        setUpData();
        // The keyword is passed as a URI variable, so it arrives encoded; only 项目乙 contains 乙.
        JSONArray data = get("/relate/projectData?nodeId=t3-node&keyword={k}", "乙").getJSONObject("data").getJSONArray("data");
        assertEquals(1, data.size());
        assertEquals("项目乙", data.getJSONObject(0).getJSONObject("attributes").getString("xmmc"));
        // a quote in the keyword is escaped, not an SQL error
        JSONObject quoted = get("/relate/projectData?nodeId=t3-node&keyword={k}", "甲'");
        assertEquals(0, quoted.getJSONObject("data").getJSONArray("data").size(), quoted.toJSONString());

        // The null area field on t3-res2 gives this message instead of data.
        assertEquals("未配置项目名称字段或面积字段", get("/relate/projectData?nodeId=t3-node2").getString("message"));
    }
}
