/*
 * Exercises the entity class tree end to end over HTTP: Excel import and export, the full tree and
 * subtree views, keyword search, save and delete, and the code record service. Before each test,
 * the six-class workbook in ROWS is uploaded, and the tests rely on that upload replacing whatever
 * classes are stored. The text helper flattens the returned JSON tree into a short string, so that
 * a whole tree can be compared in one assertion.
 */
package com.garralin.onecode.api.action;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;
import com.garralin.onecode.api.entity.CodeRecord;
import com.garralin.onecode.api.service.CodeRecordService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** The entity class tree through /entityClass, and CodeRecordService.saveCodeRecord. */
class EntityClassControllerTest extends OneCodeTestBase {

    /**
     * Called directly rather than over HTTP, because saveCodeRecord is checked against the table
     * itself.
     */
    @Resource
    private CodeRecordService codeRecordService;

    /** The export layout: one name column per level, then the code column; parents before children. */
    private static final List<List<Object>> ROWS = Arrays.asList(
            Arrays.asList("一级类", "二级类", "三级类", "6位分类码"),
            Arrays.asList("T1土地", "", "", "T10000"),
            Arrays.asList("", "T1耕地", "", "T10100"),
            Arrays.asList("", "", "T1水田", "T10101"),
            Arrays.asList("", "", "T1旱地", "T10102"),
            Arrays.asList("", "T1林地", "", "T10200"),
            Arrays.asList("T1水域", "", "", "T20000"));

    /**
     * The tree that ROWS imports to, written in the format produced by text: two roots, with T1耕地
     * holding two leaves.
     */
    private static final String TREE = "[T1土地:T10000[T1耕地:T10100[T1水田:T10101, T1旱地:T10102], "
            + "T1林地:T10200], T1水域:T20000]";

    /**
     * Every test starts from a successful upload: code 200 and data true.
     */
    @BeforeEach
    void importTree() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out).sheet("Sheet1").doWrite(ROWS);
        JSONObject answer = upload(out.toByteArray(), "t1-classes.xlsx");
        assertEquals(200, answer.getIntValue("code"), answer.getString("message"));
        assertTrue(answer.getBooleanValue("data"));
    }

    /**
     * The part is an anonymous ByteArrayResource because the plain class reports no file name, and
     * without one the multipart part is not sent as a file. The name also matters, because the
     * import refuses a non-Excel name such as classes.txt.
     */
    private JSONObject upload(byte[] bytes, String name) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return post("/entityClass/import/excel", new HttpEntity<>(body, headers));
    }

    /** A tree as "name:code[children]" text, in the order given. */
    private static String text(JSONArray nodes) {
        // Null nodes give "[]". A node with no children or an empty children array gets no
        // bracket, so the leaf T1水田 prints as "T1水田:T10101".
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONArray children = node.getJSONArray("children");
            joiner.add(node.getString("name") + ":" + node.getString("code")
                    + (children == null || children.isEmpty() ? "" : text(children)));
        }
        return joiner.toString();
    }

    /**
     * Throws if no class has the code, because queryForObject expects exactly one row.
     */
    private String idOf(String code) {
        return jdbc.queryForObject("select id from t_code_entity_class where code = ?", String.class, code);
    }

    @Test
    void treeAndKeywordSearch() {
        assertEquals(TREE, text(get("/entityClass/tree").getJSONArray("data")));
        // With a code parameter, the result is the subtree rooted at that class, and the class
        // itself is the only root.
        assertEquals("[T1耕地:T10100[T1水田:T10101, T1旱地:T10102]]",
                text(get("/entityClass/tree?code=T10100").getJSONArray("data")));
        // An unknown code is reported in the body as code 500, with the code quoted in the
        // message.
        JSONObject unknown = get("/entityClass/tree?code=T19999");
        assertEquals(500, unknown.getIntValue("code"));
        assertEquals("[T19999]实体分类码不存在", unknown.getString("message"));

        // name contains the keyword in any case; ancestors kept, count = kept nodes of the subtree
        JSONArray found = get("/entityClass?keyword=t1水田").getJSONArray("data");
        assertEquals("[T1土地:T10000[T1耕地:T10100[T1水田:T10101]]]", text(found));
        // The count of 3 is T1土地, T1耕地 and T1水田: the match plus its two kept ancestors.
        assertEquals(3, found.getJSONObject(0).getIntValue("count"));
        // The keyword also matches codes; T20000 is a root, so nothing else is kept.
        assertEquals("[T1水域:T20000]", text(get("/entityClass?keyword=T20000").getJSONArray("data")));
        JSONArray all = get("/entityClass").getJSONArray("data");
        assertEquals(TREE, text(all));
        // Without a keyword, every node is kept. The T10000 subtree holds 土地, 耕地, 水田, 旱地 and 林地,
        // which gives 5.
        assertEquals(5, all.getJSONObject(0).getIntValue("count"));
    }

    @Test
    void exportReadsBackToTheSameTree() {
        byte[] xlsx = rest.getForObject("/entityClass/export/excel", byte[].class);
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet(0)
                .headRowNumber(0).doReadSync();
        assertEquals(ROWS.size(), rows.size());
        assertEquals(Arrays.asList("一级类", "二级类", "三级类", "6位分类码"), new ArrayList<>(rows.get(0).values()));

        // Emptying the table first shows that the exported file alone rebuilds the same tree.
        jdbc.update("delete from t_code_entity_class");
        JSONObject answer = upload(xlsx, "export.xlsx");
        assertTrue(answer.getBooleanValue("data"), answer.getString("message"));
        assertEquals(TREE, text(get("/entityClass/tree").getJSONArray("data")));

        // A text file is refused, with its name in the message, and the row count confirms that
        // the six classes were left untouched.
        JSONObject refused = upload("a,b".getBytes(), "classes.txt");
        assertEquals(500, refused.getIntValue("code"));
        assertTrue(refused.getString("message").contains("classes.txt"), refused.getString("message"));
        assertEquals(6, jdbc.queryForObject("select count(*) from t_code_entity_class", Integer.class));

        // 11000 rows pass PostgreSQL's bind-parameter limit, so the insert fails: the old classes stay
        List<List<Object>> many = new ArrayList<>();
        // The loop runs from 0 to 11000, which makes 11001 rows, each holding one name column and
        // one code column.
        for (int i = 0; i <= 11000; i++) many.add(Arrays.asList("T1类" + i, "T3" + i));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out).sheet("Sheet1").doWrite(many);
        assertEquals(500, upload(out.toByteArray(), "many.xlsx").getIntValue("code"));
        assertEquals(TREE, text(get("/entityClass/tree").getJSONArray("data")));
    }

    @Test
    void saveChecksCodesAndDeleteTakesDescendants() {
        String forest = idOf("T10200");
        // Saving with an existing id updates that class. Here T1林地 gets a new code and name, plus
        // one special dataset.
        JSONObject saved = post("/entityClass/save", JSONObject.parseObject("{\"id\":\"" + forest
                + "\",\"code\":\"T10201\",\"name\":\"T1林地二\",\"specialDatasets\":[{\"datasetId\":\"gis.t1_ld\",\"name\":\"林地专项\"}]}"));
        assertEquals(200, saved.getIntValue("code"), saved.getString("message"));
        // A keyword search keeps ancestors, so the match is the first child of the root T1土地.
        JSONObject node = get("/entityClass?keyword=T10201").getJSONArray("data").getJSONObject(0)
                .getJSONArray("children").getJSONObject(0);
        assertEquals("T1林地二", node.getString("name"));
        assertEquals("gis.t1_ld", node.getJSONArray("specialDatasets").getJSONObject(0).getString("datasetId"));
        // The subtree looked up by the new code has the edited class as its root, with the special
        // datasets parsed back.
        JSONObject root = get("/entityClass/tree?code=T10201").getJSONArray("data").getJSONObject(0);
        assertEquals("林地专项", root.getJSONArray("specialDatasets").getJSONObject(0).getString("name"));

        // An empty code and a code held by another class, T1水田, are both rejected with a message.
        JSONObject empty = post("/entityClass/save", JSONObject.parseObject(
                "{\"id\":\"" + forest + "\",\"code\":\"\",\"name\":\"x\"}"));
        assertEquals("编码不能为空", empty.getString("message"));
        JSONObject taken = post("/entityClass/save", JSONObject.parseObject(
                "{\"id\":\"" + forest + "\",\"code\":\"T10101\",\"name\":\"x\"}"));
        assertEquals("T10101编码已存在", taken.getString("message"));

        // Deleting T1耕地 removes its children T1水田 and T1旱地 as well, leaving T1林地二 as the only
        // child of T1土地.
        assertEquals(200, post("/entityClass/del?id={id}", null, idOf("T10100")).getIntValue("code"));
        assertEquals("[T1土地:T10000[T1林地二:T10201], T1水域:T20000]",
                text(get("/entityClass/tree").getJSONArray("data")));
    }

    @Test
    void codeRecordIsInsertedThenReplaced() {
        // The record is cleared first, so the test starts without one whether or not an earlier
        // run left one behind.
        jdbc.update("delete from t_code_record where dataset_id = 'gis.t1_dltb'");
        CodeRecord record = new CodeRecord();
        record.setDatasetId("gis.t1_dltb");
        record.setDataYear("2020");
        codeRecordService.saveCodeRecord(record);
        record.setDataYear("2021");
        record.setPreviousDatasetId("gis.t1_dltb2020");
        // The second save reuses the same dataset id and changes the year and the previous
        // dataset. The query then checks that the row was replaced rather than duplicated, and
        // that the service filled in coding_time.
        codeRecordService.saveCodeRecord(record);
        Map<String, Object> row = jdbc.queryForMap("select data_year, previous_dataset_id, coding_time, "
                + "(select count(*) from t_code_record where dataset_id = 'gis.t1_dltb') n "
                + "from t_code_record where dataset_id = 'gis.t1_dltb'");
        assertEquals(1L, row.get("n"));
        assertEquals("2021", row.get("data_year"));
        assertEquals("gis.t1_dltb2020", row.get("previous_dataset_id"));
        assertNotNull(row.get("coding_time"));
    }
}
