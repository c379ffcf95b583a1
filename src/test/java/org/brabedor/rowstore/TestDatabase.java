package org.brabedor.rowstore;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A new, empty database in the PostgreSQL that ROWSTORE_TEST_DB_URL names, and RowStore started
 * against it as its main method starts it.
 */
public final class TestDatabase {

    private static final String TEST_DB_URL = System.getenv("ROWSTORE_TEST_DB_URL");
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final String url;
    public final JdbcTemplate jdbc;

    public TestDatabase() {
        assertNotNull(TEST_DB_URL, "ROWSTORE_TEST_DB_URL must give the JDBC URL of a PostgreSQL database (see the README)");
        var name = "rowstore_" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
        new JdbcTemplate(new DriverManagerDataSource(TEST_DB_URL)).execute("CREATE DATABASE " + name);
        url = TEST_DB_URL.replaceFirst("/[^/?]*(\\?|$)", "/" + name + "$1");
        jdbc = new JdbcTemplate(new DriverManagerDataSource(url));
    }

    /** Writes a configuration file and gives its URI. */
    public static String writeConfig(String json) {
        try {
            var file = Files.createTempFile("rowstore", ".json");
            file.toFile().deleteOnExit();
            Files.writeString(file, json);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts RowStore on a free port with this database.
     *
     * @param databaseKeys further keys of "database", each with a leading comma
     * @param keys further keys of the configuration, each with a leading comma
     */
    public ConfigurableApplicationContext start(String databaseKeys, String keys) {
        var config = writeConfig("{\"baseURL\": \"http://localhost:8282/\", \"database\": {\"url\": \"" + url + "\""
                + databaseKeys + "}" + keys + "}");
        return SpringApplication.run(RowStoreApplication.class, "--rowstore.config.uri=" + config, "--server.port=0");
    }
}
