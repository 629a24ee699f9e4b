/*
 * Covers the /relate endpoints. The chosen results catalog and the per-node attachment folders are
 * each stored once and overwritten on the next save. A node's attachments come back as a tree
 * filtered by project name, and preview serves only files inside the configured folder.
 */
package com.garralin.onecode.api.action;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.onecode.api.OneCodeTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The results catalog, node configs and node attachments under /relate. */
class RelatedResultsControllerTest extends OneCodeTestBase {

    @Test
    void catalogIsSavedThenReplaced() {
        // the service keeps it as the one front scheme of this type and name
        jdbc.update("delete from platform.front_scheme where type = 'onecode_catalog' and name = '成果目录'");
        assertEquals(200, post("/relate/catalog?catalogId=T1cat1", null).getIntValue("code"));
        assertEquals("T1cat1", get("/relate/catalog").getString("data"));
        // The second save replaces the catalog id instead of adding a second scheme row.
        post("/relate/catalog?catalogId=T1cat2", null);
        assertEquals("T1cat2", get("/relate/catalog").getString("data"));
        assertEquals(1, jdbc.queryForObject("select count(*) from platform.front_scheme "
                + "where type = 'onecode_catalog' and name = '成果目录'", Integer.class));
    }

    @Test
    void nodeConfigIsSavedThenReplaced() {
        // All node configs are cleared, so allNodes can be expected to return exactly one entry.
        jdbc.update("delete from t_results_catalog_config");
        post("/relate/node?nodeId=T1node&attachmentPath=/t1/a", null);
        assertEquals("/t1/a", get("/relate/node?nodeId=T1node").getJSONObject("data").getString("attachmentPath"));
        // Saving the same node id again overwrites its attachment path.
        post("/relate/node?nodeId=T1node&attachmentPath=/t1/b", null);
        JSONArray all = get("/relate/allNodes").getJSONArray("data");
        assertEquals(1, all.size());
        assertEquals("T1node", all.getJSONObject(0).getString("nodeId"));
        assertEquals("/t1/b", all.getJSONObject(0).getString("attachmentPath"));

        JSONObject noId = post("/relate/node?attachmentPath=/t1/c", null);
        assertEquals(500, noId.getIntValue("code"));
        assertEquals("节点id不能为空", noId.getString("message"));
    }

    @Test
    void attachmentsAreAFilteredTreeAndPreviewStaysInTheFolder() throws Exception {
        // The folder holds two files that match T1项目甲, one at the top and one in sub, and two
        // T1项目乙 files, one of them alone in other. A matching file is also placed one level above
        // the folder.
        Path root = Path.of(UploadPathConfig.getUploadPath(), "t1-relate");
        Path folder = root.resolve("attach");
        Files.createDirectories(folder.resolve("sub"));
        Files.createDirectories(folder.resolve("other"));
        Files.write(folder.resolve("T1项目甲报告.txt"), "报告".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("sub/T1项目甲图.txt"), "图".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("T1项目乙.txt"), "乙".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("other/T1项目乙图.txt"), "乙".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("T1项目甲外.txt"), "outside".getBytes(StandardCharsets.UTF_8));
        jdbc.update("delete from t_results_catalog_config where node_id = 'T1att'");
        // The attachment path is the absolute folder path, passed as a uri variable so it is
        // encoded.
        post("/relate/node?nodeId=T1att&attachmentPath={p}", null, folder.toString());

        JSONArray tree = get("/relate/node/attachment?nodeId=T1att&projectName=T1项目甲").getJSONArray("data");
        // Only the matching top-level file and the folder sub come back. The other folder holds no
        // match and is left out, and the T1项目乙 file is filtered away.
        assertEquals(2, tree.size(), tree.toJSONString());
        JSONObject file = null, sub = null;
        // The order of the two entries is not asserted, so they are told apart by isDirectory.
        for (int i = 0; i < 2; i++) {
            JSONObject item = tree.getJSONObject(i);
            if (item.getBooleanValue("isDirectory")) sub = item; else file = item;
        }
        assertEquals("T1项目甲报告.txt", file.getString("name"));
        assertEquals("sub", sub.getString("name"));
        assertEquals(1, sub.getJSONArray("children").size());
        assertEquals("T1项目甲图.txt", sub.getJSONArray("children").getJSONObject(0).getString("name"));

        String preview = "/relate/node/attachment/preview?nodeId=T1att&filePath={f}";
        // The path returned in the tree is accepted by preview as it stands, and the file contents
        // come back.
        byte[] body = rest.getForObject(preview, byte[].class, file.getString("path"));
        assertEquals("报告", new String(body, StandardCharsets.UTF_8));
        // A path that climbs out of the folder gets the same "附件不存在" answer as a file that does
        // not exist.
        JSONObject outside = get(preview, folder.resolve("../T1项目甲外.txt").toString());
        assertEquals("附件不存在", outside.getString("message"));
        assertEquals("附件不存在", get(preview, folder.resolve("none.txt").toString()).getString("message"));
    }
}
