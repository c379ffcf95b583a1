/*
 * Runs PgRowStore against a fresh PostgreSQL database per test, so the tests share no state. Rows
 * and tables are set up before the application starts, and the tests then check what startup did:
 * reset statuses and dropped unreferenced data tables, background column renaming that skips a
 * table where a rename would clash, and the ETL processor, which runs tasks of one dataset one at
 * a time, caps concurrency and cancels queued work on shutdown.
 */
package org.brabedor.rowstore.store.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.brabedor.rowstore.TestDatabase;
import org.brabedor.rowstore.store.Dataset;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

class PgRowStoreTest {

    /**
     * Fixed ids sort as A < B < C < D, so queries ordered by id list them in that order.
     */
    private static final String A = "00000000-0000-0000-0000-00000000000a";
    private static final String B = "00000000-0000-0000-0000-00000000000b";
    private static final String C = "00000000-0000-0000-0000-00000000000c";
    private static final String D = "00000000-0000-0000-0000-00000000000d";

    /**
     * The schema is applied before startup so that dataset rows and tables can be inserted first.
     */
    private static TestDatabase databaseWithSchema() {
        var db = new TestDatabase();
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(db.jdbc.getDataSource());
        return db;
    }

    /**
     * The id is passed as a string and cast to uuid in SQL.
     */
    private static void addDataset(TestDatabase db, String id, int status, String dataTable) {
        db.jdbc.update("INSERT INTO datasets (id, status, data_table) VALUES (?::uuid, ?, ?)", id, status, dataTable);
    }

    /**
     * Column names are returned in ordinal order, so list comparisons also check column order.
     */
    private static List<String> columns(TestDatabase db, String table) {
        return db.jdbc.queryForList("SELECT column_name::text FROM information_schema.columns WHERE table_name = ?"
                + " ORDER BY ordinal_position", String.class, table);
    }

    @Test
    void startupResetsInterruptedLoadsAndDropsLeftoverTables() {
        var db = databaseWithSchema();
        // Statuses 1 and 2 end as 4 after startup, while status 3 is left as it is.
        addDataset(db, A, 1, null);
        // B's id does not produce this table name; the table survives only through this recorded
        // name, which is stored upper-cased and padded with spaces, so the match ignores both.
        addDataset(db, B, 2, " DATA_" + "b".repeat(32) + " ");
        addDataset(db, C, 3, null);
        // Four tables: A's id-derived table and B's named table are kept, while the unreferenced
        // eeee table and A's _new table are dropped.
        for (var table : List.of("data_" + A.replace("-", ""), "data_" + "b".repeat(32), "data_" + "e".repeat(32),
                "data_" + A.replace("-", "") + "_new")) {
            db.jdbc.execute("CREATE TABLE " + table + " (x text)");
        }
        try (var context = db.start("", "")) {
            assertThat(db.jdbc.queryForList("SELECT status FROM datasets ORDER BY id", Integer.class)).containsExactly(4, 4, 3);
            // The doubled backslash reaches SQL as an escaped underscore, so LIKE lists only names
            // starting with data_.
            assertThat(db.jdbc.queryForList("SELECT tablename::text FROM pg_tables WHERE tablename LIKE 'data\\_%' ORDER BY 1",
                    String.class)).containsExactly("data_" + A.replace("-", ""), "data_" + "b".repeat(32));
        }
    }

    @Test
    void cleanupRenamesColumnsAndIsRecordedOnlyWhenComplete() throws Exception {
        var db = databaseWithSchema();
        // C clashes and is listed first, so the background cleanup is past it once D is cleaned.
        addDataset(db, C, 3, "data_clash");
        addDataset(db, D, 3, null);
        // Stripping the BOM from the first column would give a second column named a, so this
        // table cannot be renamed yet.
        db.jdbc.execute("CREATE TABLE data_clash (\"\uFEFFa\" text, a text)");
        var dTable = "data_" + D.replace("-", "");
        // D's columns carry a leading BOM and a soft hyphen, which cleanup removes to give Name
        // and Soft.
        db.jdbc.execute("CREATE TABLE " + dTable + " (\"\uFEFFName\" text, \"Sof\u00ADt\" text)");
        try (var context = db.start("", "")) {
            // Polls up to 100 × 100 ms because cleanup runs in the background after startup.
            for (int i = 0; i < 100 && !columns(db, dTable).equals(List.of("Name", "Soft")); i++) {
                Thread.sleep(100);
            }
            assertThat(columns(db, dTable)).containsExactly("Name", "Soft");
            assertThat(columns(db, "data_clash")).containsExactly("\uFEFFa", "a");
            var rowStore = context.getBean(PgRowStore.class);
            // A new pass is started explicitly, and join with a ten-second limit must report that
            // it finished.
            assertThat(rowStore.startColumnNameCleanup().join(Duration.ofSeconds(10))).isTrue();
            // After that pass, which still meets the clash, maintenance_tasks has no rows.
            assertThat(db.jdbc.queryForObject("SELECT count(*) FROM maintenance_tasks", Integer.class)).isZero();

            // Dropping the plain column removes the clash, so the BOM-prefixed one can now be
            // renamed.
            db.jdbc.execute("ALTER TABLE data_clash DROP COLUMN a");
            // cleanColumnNames runs synchronously and returns the ids of the datasets it changed,
            // here only C.
            assertThat(rowStore.cleanColumnNames()).containsExactly(C);
            assertThat(columns(db, "data_clash")).containsExactly("a");
            // With every table clean, startColumnNameCleanup returns null instead of starting a
            // pass.
            assertThat(rowStore.startColumnNameCleanup()).isNull();
        }
    }

    @Test
    void etlProcessorRunsOneTaskOfADatasetAtATimeAndRejectsAfterShutdown() throws Exception {
        var db = new TestDatabase();
        // maxEtlProcesses of 2 lets at most two tasks run at once.
        try (var context = db.start("", ", \"maxEtlProcesses\": 2")) {
            var rowStore = context.getBean(PgRowStore.class);
            var etl = rowStore.getEtlProcessor();
            Dataset a = () -> UUID.fromString(A);
            Dataset b = () -> UUID.fromString(B);
            var firstStarted = new CountDownLatch(1);
            var release = new CountDownLatch(1);
            var first = etl.callExclusively(a, () -> {
                firstStarted.countDown();
                return release.await(10, TimeUnit.SECONDS);
            });
            assertThat(firstStarted.await(10, TimeUnit.SECONDS)).isTrue();
            // A second task for the same dataset must wait: its result, first.isDone(), is true
            // only if it ran after the first had finished.
            var second = etl.callExclusively(a, () -> first.isDone());
            // The pause gives the second task time to start if tasks of one dataset were not
            // serialized.
            Thread.sleep(300);
            assertThat(second).isNotDone();
            release.countDown();
            assertThat(second.get(10, TimeUnit.SECONDS)).isTrue();

            var started = new CountDownLatch(2);
            var block = new CountDownLatch(1);
            Callable<Boolean> blocking = () -> {
                started.countDown();
                return block.await(10, TimeUnit.SECONDS);
            };
            // Tasks for a and b use both slots; the next task for b has to queue.
            var running = List.of(etl.callExclusively(a, blocking), etl.callExclusively(b, blocking));
            var queued = etl.callExclusively(b, () -> true);
            assertThat(started.await(10, TimeUnit.SECONDS)).isTrue();
            // Shutdown while one task is queued: the queued task is cancelled, and the running
            // tasks still finish once they are unblocked.
            rowStore.shutdown();
            block.countDown();
            assertThatThrownBy(queued::join).isInstanceOf(CancellationException.class);
            assertThat(CompletableFuture.allOf(running.toArray(CompletableFuture[]::new))).succeedsWithin(10, TimeUnit.SECONDS);
            // After shutdown, a new call is refused at once with RejectedExecutionException
            // instead of returning a future.
            assertThatThrownBy(() -> etl.callExclusively(a, () -> true)).isInstanceOf(RejectedExecutionException.class);
        }
    }
}
