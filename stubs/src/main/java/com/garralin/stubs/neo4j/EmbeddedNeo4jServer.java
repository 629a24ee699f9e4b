package com.garralin.stubs.neo4j;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.connectors.HttpsConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilder;
import org.neo4j.harness.Neo4jBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Stand-in for a Neo4j 4.4 server (not in Debian): starts Neo4j in-process with neo4j-harness when
 * neo4j.embedded.enabled=true, Bolt on localhost:neo4j.embedded.bolt-port without encryption or
 * authentication (any basic credentials are accepted), HTTP/HTTPS off, APOC's apoc.periodic.*
 * procedures registered. With neo4j.embedded.data-dir set the graph is kept in <data-dir>/data
 * across restarts; without it a temporary directory holds a fresh graph that is deleted on close.
 */
@Component
@ConditionalOnProperty(name = "neo4j.embedded.enabled", havingValue = "true")
public class EmbeddedNeo4jServer {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedNeo4jServer.class);

    private final Neo4j neo4j;
    private final Path tempDir;

    public EmbeddedNeo4jServer(@Value("${neo4j.embedded.bolt-port:7687}") int boltPort,
                               @Value("${neo4j.embedded.data-dir:}") String dataDir) throws IOException {
        long start = System.currentTimeMillis();
        Neo4jBuilder builder;
        if (dataDir == null || dataDir.trim().isEmpty()) {
            tempDir = Files.createTempDirectory("neo4j-embedded");
            builder = Neo4jBuilders.newInProcessBuilder(tempDir);
        } else {
            tempDir = null;
            Path root = Paths.get(dataDir.trim()).toAbsolutePath().normalize();
            Files.createDirectories(root.resolve("run"));
            // The harness runs in a fresh folder under run/ and deletes it on close; the stores live in data/.
            builder = Neo4jBuilders.newInProcessBuilder(root.resolve("run"))
                    .withConfig(GraphDatabaseSettings.data_directory, root.resolve("data"));
        }
        neo4j = builder
                .withDisabledServer()
                .withConfig(BoltConnector.enabled, true)
                .withConfig(BoltConnector.listen_address, new SocketAddress("localhost", boltPort))
                .withConfig(BoltConnector.encryption_level, BoltConnector.EncryptionLevel.DISABLED)
                .withConfig(HttpConnector.enabled, false)
                .withConfig(HttpsConnector.enabled, false)
                .withConfig(GraphDatabaseSettings.auth_enabled, false)
                .withProcedure(apoc.periodic.Periodic.class)
                .build();
        log.info("Embedded Neo4j started at {} in {} ms", neo4j.boltURI(), System.currentTimeMillis() - start);
    }

    @PreDestroy
    public void close() throws IOException {
        neo4j.close();
        if (tempDir != null && Files.exists(tempDir)) {
            try (Stream<Path> paths = Files.walk(tempDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        log.info("Embedded Neo4j stopped");
    }
}
