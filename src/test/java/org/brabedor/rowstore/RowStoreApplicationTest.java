/*
 * Tests three things: command-line argument checking, startup failing on a missing or invalid
 * configuration, and a full start against a fresh PostgreSQL database that checks its tables and
 * the configured log level.
 */
package org.brabedor.rowstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.base.Throwables;

import org.brabedor.rowstore.config.RowStoreConfigException;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.logging.LoggingSystem;

class RowStoreApplicationTest {

    @Test
    void checkArgumentsRejectsRemovedOptionsAndPositionalArguments() {
        // Each rejected form gives a message naming its replacement or its problem, while valid
        // options and no arguments give null.
        assertThat(RowStoreApplication.checkArguments(new String[] {"-p", "8080"})).contains("--server.port=<PORT>");
        assertThat(RowStoreApplication.checkArguments(new String[] {"--config=rowstore.json"})).contains("--rowstore.config.uri=<URI>");
        assertThat(RowStoreApplication.checkArguments(new String[] {"rowstore.json"})).contains("only takes options");
        assertThat(RowStoreApplication.checkArguments(new String[] {"--server.port=8282", "--"})).contains("'--'");
        assertThat(RowStoreApplication.checkArguments(new String[] {"--server.port=8282", "--rowstore.config.uri=file:///x"})).isNull();
        assertThat(RowStoreApplication.checkArguments(new String[0])).isNull();
    }

    @Test
    void startFailsWithoutOrWithInvalidConfiguration() {
        // Without rowstore.config.uri, the empty default makes RowStoreConfig.read fail. Spring
        // wraps the failure, so the test searches the whole causal chain.
        assertThatThrownBy(() -> SpringApplication.run(RowStoreApplication.class, "--server.port=0"))
                .satisfies(e -> assertThat(Throwables.getCausalChain(e)).hasAtLeastOneElementOfType(RowStoreConfigException.class));
        // This JSON is cut off after a key, so parsing fails.
        var invalid = TestDatabase.writeConfig("{\"baseURL\": ");
        assertThatThrownBy(() -> SpringApplication.run(RowStoreApplication.class, "--server.port=0", "--rowstore.config.uri=" + invalid))
                .satisfies(e -> assertThat(Throwables.getCausalChain(e)).hasAtLeastOneElementOfType(RowStoreConfigException.class));
    }

    @Test
    void startsWithItsTablesAndLogLevel() {
        var db = new TestDatabase();
        // No extra database keys are passed, only "loglevel": "warn".
        try (var context = db.start("", ", \"loglevel\": \"warn\"")) {
            assertThat(db.jdbc.queryForList("SELECT tablename::text FROM pg_tables WHERE schemaname = current_schema()", String.class))
                    .contains("datasets", "maintenance_tasks");
            // At WARN, INFO is disabled for the loggers under org.brabedor.rowstore.
            assertThat(LoggerFactory.getLogger("org.brabedor.rowstore.LogService").isInfoEnabled()).isFalse();
            // The logging system outlives the context, so the level is reset to keep later tests
            // unaffected.
            context.getBean(LoggingSystem.class).setLogLevel("org.brabedor.rowstore", null);
        }
    }
}
