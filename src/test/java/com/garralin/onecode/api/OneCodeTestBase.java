package com.garralin.onecode.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.runner.ImportTaskRunner;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The whole service on a fixed port (Neo4j's LOAD CSV calls it back), a fresh in-process graph, the module's
 * tables in their own schema of database onecode and the survey layers in onecode_gis. Every test class extends
 * this one, so they share one started service. Ports and schema can be moved with -Dtest.server.port,
 * -Dtest.bolt-port and -Dtest.schema.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=${test.server.port:18080}",
        "neo4j.embedded.bolt-port=${test.bolt-port:17687}",
        "neo4j.embedded.data-dir=",
        "upload.path=target/test-upload-${test.server.port:18080}",
        "spring.datasource.url=jdbc:postgresql://localhost:5432/onecode?currentSchema=${test.schema:onecode_test}",
        "flyway.onecode.defaultSchema=${test.schema:onecode_test}",
        "swagger.enabled=true"})
public abstract class OneCodeTestBase {

    // A plain connection to the separate GIS database, outside Spring, so tests can create and
    // drop survey layers there directly.
    protected static final JdbcTemplate GIS = new JdbcTemplate(new DriverManagerDataSource(
            "jdbc:postgresql://localhost:5432/onecode_gis", "onecode", "onecode"));

    @Resource
    protected TestRestTemplate rest;

    @Resource
    protected JdbcTemplate jdbc;

    @Resource
    protected ImportTaskRunner importTaskRunner;

    // TestRestTemplate does not throw on error statuses, so failed calls also come back as JSON
    // with their code and message.
    protected JSONObject get(String url, Object... uriVariables) {
        return JSON.parseObject(rest.getForObject(url, String.class, uriVariables));
    }

    // The body goes out as given; an HttpEntity also carries its headers, as for multipart
    // uploads.
    protected JSONObject post(String url, Object body, Object... uriVariables) {
        return JSON.parseObject(rest.postForObject(url, body, String.class, uriVariables));
    }

    /** Runs an import plug-in the way the runner does: initialize, scanData, executeImport per item, dispose. */
    protected List<ExecuteResultDetail> runImport(Class<?> plugin, Object setting, String source) {
        // The setting is sent as JSON text, and source is passed through unchanged.
        return importTaskRunner.run(plugin.getName(), JSON.toJSONString(setting), source);
    }
}
