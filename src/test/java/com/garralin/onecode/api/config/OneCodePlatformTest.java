/*
 * Runs the schema migration into a throwaway schema, and checks that it creates the module's four
 * tables and that running it again changes nothing. Also checks that the one-code API docs group
 * lists the main paths, and that the docs bean can be turned off.
 */
package com.garralin.onecode.api.config;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.garralin.onecode.api.OneCodeTestBase;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Schema migration through OneCodeFlywayConfig, and the one-code API docs. */
class OneCodePlatformTest extends OneCodeTestBase {

    /**
     * A separate schema, so that dropping it cannot touch the schema the running service uses.
     */
    private static final String SCHEMA = "t1_flyway";

    @Resource
    private ApplicationContext context;

    /**
     * Builds the config outside Spring and sets its private fields by reflection, so the test
     * chooses the schema and forces migration on.
     */
    private void migrate() {
        OneCodeFlywayConfig config = new OneCodeFlywayConfig();
        ReflectionTestUtils.setField(config, "enabled", true);
        ReflectionTestUtils.setField(config, "defaultSchema", SCHEMA);
        config.migrate(context);
    }

    @Test
    void freshSchemaIsMigratedOnce() {
        // The drop guarantees that the first migrate call starts from an empty schema.
        jdbc.execute("drop schema if exists " + SCHEMA + " cascade");
        migrate();
        List<String> tables = jdbc.queryForList("select table_name from information_schema.tables "
                + "where table_schema = ? order by table_name", String.class, SCHEMA);
        assertEquals(Arrays.asList("t_code_entity_class", "t_code_record", "t_onecode_history",
                "t_results_catalog_config"), tables);
        String history = "select count(*) from " + SCHEMA + ".t_onecode_history";
        // The history table records the version as a successful run, and a second migrate adds no
        // rows.
        assertEquals(1, jdbc.queryForObject(history + " where version = '20240913' and success", Integer.class));
        int rows = jdbc.queryForObject(history, Integer.class);
        migrate();
        assertEquals(rows, jdbc.queryForObject(history, Integer.class));
        jdbc.execute("drop schema " + SCHEMA + " cascade");
    }

    @Test
    void apiDocsListTheModulePaths() {
        JSONObject paths = get("/v3/api-docs?group=one-code").getJSONObject("paths");
        for (String path : new String[] {"/entityClass/tree", "/entityCoding", "/input/csv", "/entitys/query",
                "/dltb/byBSM", "/relate/catalog", "/relate/node/attachment"}) {
            assertTrue(paths.containsKey(path), path + " in " + paths.keySet());
        }
        // A docs config with enabled set to false builds a docket that reports itself disabled.
        OneCodeSwaggerConfig hidden = new OneCodeSwaggerConfig();
        ReflectionTestUtils.setField(hidden, "enabled", false);
        assertFalse(hidden.createOneCodeRestApi().isEnabled());
    }
}
