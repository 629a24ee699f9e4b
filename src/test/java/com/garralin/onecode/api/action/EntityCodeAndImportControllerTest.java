/*
 * Checks two endpoints. One issues entity codes for a bounding box and a class, with a counter
 * kept per class and cell. The other serves staged CSV files, but only from the folder that was
 * asked for.
 */
package com.garralin.onecode.api.action;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.onecode.api.OneCodeTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** GET /entityCoding and GET /input/csv. */
class EntityCodeAndImportControllerTest extends OneCodeTestBase {

    /**
     * Takes the four corners of a bounding box and the class code, filled in order from the uri
     * variables.
     */
    private static final String CODING = "/entityCoding?xmin={a}&ymin={b}&xmax={c}&ymax={d}&entityClass={e}";

    @Test
    void entityCodesCountPerClassAndCell() {
        String first = get(CODING, 116.30, 39.90, 116.31, 39.91, "T1A").getString("data");
        String second = get(CODING, 116.30, 39.90, 116.31, 39.91, "T1A").getString("data");
        String elsewhere = get(CODING, 120.10, 30.20, 120.11, 30.21, "T1A").getString("data");
        // A code is the class code "T1A" (3 characters), followed by 8 characters derived from the
        // box and a 4-digit sequence number: 15 characters in all.
        assertEquals(3 + 8 + 4, first.length(), first);
        assertTrue(first.startsWith("T1A") && first.endsWith("0001"), first);
        // The same box and class reuse the first 11 characters and advance the sequence from 0001
        // to 0002.
        assertEquals(first.substring(0, 11) + "0002", second);
        assertEquals(15, elsewhere.length(), elsewhere);
        // A distant box gets different middle characters, and its own count starting again at
        // 0001.
        assertNotEquals(first.substring(3, 11), elsewhere.substring(3, 11));
        assertTrue(elsewhere.endsWith("0001"), elsewhere);

        // Leaving out entityClass gives code 500 and no data.
        JSONObject missing = get("/entityCoding?xmin=116.3&ymin=39.9&xmax=116.31&ymax=39.91");
        assertEquals(500, missing.getIntValue("code"));
        assertNull(missing.get("data"));
    }

    @Test
    void stagedCsvIsServedOnlyFromItsOwnFolder() throws Exception {
        Path entity = Path.of(UploadPathConfig.getUploadPath(), "entity");
        Files.createDirectories(entity.resolve("t1dir/sub"));
        String csv = "id,name\nT1-1,水田\n";
        Files.write(entity.resolve("t1dir/t1nodes.csv"), csv.getBytes(StandardCharsets.UTF_8));
        // files that a fileName escaping the folder would reach
        Files.write(entity.resolve("t1secret.csv"), "secret".getBytes());
        Files.write(entity.resolve("t1dir/sub/t1inner.csv"), "inner".getBytes());

        // The file name is given without its extension, and t1nodes is served as t1nodes.csv from
        // the t1dir folder.
        ResponseEntity<byte[]> served = rest.getForEntity("/input/csv?path=t1dir&fileName=t1nodes", byte[].class);
        assertEquals(200, served.getStatusCodeValue());
        assertEquals(csv, new String(served.getBody(), StandardCharsets.UTF_8));

        // A parent step, a subfolder and a backslash parent step all get an empty or missing body,
        // even though each target file exists.
        for (String name : new String[] {"../t1secret", "sub/t1inner", "..\\t1secret"}) {
            ResponseEntity<byte[]> refused = rest.getForEntity("/input/csv?path=t1dir&fileName={f}", byte[].class, name);
            assertTrue(refused.getBody() == null || refused.getBody().length == 0, name);
        }
    }
}
