package org.brabedor.rowstore.store.impl;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.brabedor.rowstore.config.StartupRetry;
import org.brabedor.rowstore.etl.EtlProcessor;
import org.brabedor.rowstore.etl.EtlStatus;
import org.brabedor.rowstore.resources.VersionInfo;
import org.brabedor.rowstore.store.ConnectionUsage;
import org.brabedor.rowstore.store.Datasets;
import org.brabedor.rowstore.store.RowStore;
import org.brabedor.rowstore.store.RowStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;

@Service
public class PgRowStore implements RowStore {

    private static final Logger log = LoggerFactory.getLogger(PgRowStore.class);

    /** Maximum time to wait for a probe connection. */
    static final long PROBE_WAIT_MILLIS = 2000;

    /** SQLSTATE 55P03, lock_not_available, from lock_timeout. */
    static final String LOCK_NOT_AVAILABLE = "55P03";

    /** SQLSTATE 57014, query_canceled, e.g., from statement_timeout. */
    static final String QUERY_CANCELED = "57014";

    /** Oldest supported PostgreSQL version. */
    static final int MIN_SERVER_VERSION = 90600;

    /** Primary database: interactive queries. */
    private final LimitedDataSource primaryQuerySlots;

    /** Query database: interactive queries, equals the primary query budget without a separate query database. */
    private final LimitedDataSource querySlots;

    /** Export connections of the query database. */
    private final LimitedDataSource exportSlots;

    /** Primary database: ETL operations. */
    private final LimitedDataSource loadSlots;

    /** Primary database: availability probe, short wait timeout. */
    private final LimitedDataSource primaryProbe;

    /** Probe of the query database, equals the primary probe without a separate query database. */
    private final LimitedDataSource queryProbe;

    /** Connection budgets by database and budget name, e.g., "database"/"load". */
    private final Map<String, Map<String, LimitedDataSource>> budgets = new LinkedHashMap<>();

    private final JdbcTemplate jdbcTemplate; // convenience query methods, primary database
    private final JdbcTemplate queryJdbcTemplate; // query database
    private final JdbcTemplate loadJdbcTemplate; // ETL operations, primary database
    private final JdbcTemplate probeJdbcTemplate; // availability probes, primary database

    private Datasets datasets;

    private final EtlProcessor etlProcessor;

    private final RowStoreConfig config;

    /**
     * Written by the shutdown thread and read by the cleanup thread.
     */
    private volatile boolean shuttingDown = false;

    public static final String COLUMN_NAME_CLEANUP_TASK = "column-name-cleanup";

    /** Progress of maintenance tasks, keeps completed tasks from being repeated after a restart. */
    private final MaintenanceTasks maintenanceTasks;

    public PgRowStore(DataSource datasource,
                      @Qualifier("queryDataSource") DataSource queryDatasource,
                      RowStoreConfig config,
                      VersionInfo versionInfo) {
        if (config == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }

        this.config = config;
        // Created before the budgets, as the load budget size comes from getMaxEtlProcesses.
        this.etlProcessor = new EtlProcessor(this);

        var primaryDb = config.getDatabase();
        var queryDb = config.getQueryDatabase();
        // Identity comparison: a separate query database is assumed whenever the configuration
        // returns a different object than for the primary database.
        var separateQueryDatabase = queryDb != primaryDb;

        primaryQuerySlots = addBudget("database", "query", datasource, primaryDb.getMaxQueryConnections(), primaryDb, true);
        if (separateQueryDatabase) {
            querySlots = addBudget("queryDatabase", "query", queryDatasource, queryDb.getMaxQueryConnections(), queryDb, true);
            exportSlots = addBudget("queryDatabase", "export", queryDatasource, queryDb.getMaxExportConnections(), queryDb, false);
        } else {
            // Shared budget: getConnection and getQueryConnection then draw from the same
            // connection limit.
            querySlots = primaryQuerySlots;
            exportSlots = addBudget("database", "export", datasource, primaryDb.getMaxExportConnections(), primaryDb, false);
        }
        // Not a query budget, so ETL connections never get the query lock timeout; with a pool it
        // is reset on each connection.
        loadSlots = addBudget("database", "load", datasource, etlProcessor.getMaxEtlProcesses(), primaryDb, false);

        // Runs after all budgets of the database are added, since checkPoolSize sums them; called
        // before the load budget is added, it would undercount.
        checkPoolSize(primaryDb, "database");
        checkQueryLockTimeout(primaryDb, "database");
        if (separateQueryDatabase) {
            checkPoolSize(queryDb, "queryDatabase");
            checkQueryLockTimeout(queryDb, "queryDatabase");
        }

        primaryProbe = probe(primaryQuerySlots, primaryDb);
        // Only a separate query database gets its own probe; otherwise both probe calls use the
        // primary probe.
        queryProbe = separateQueryDatabase ? probe(querySlots, queryDb) : primaryProbe;

        jdbcTemplate = queryTemplate(primaryQuerySlots);
        queryJdbcTemplate = queryTemplate(querySlots);
        // Also keeps the default exception translator, so lock timeouts of ETL statements are not
        // mapped to the transient exception.
        loadJdbcTemplate = new JdbcTemplate(loadSlots); // ETL operations, no query timeout
        probeJdbcTemplate = queryTemplate(primaryProbe);

        // Uses the primary template, so the query timeout applies to the task records.
        maintenanceTasks = new MaintenanceTasks(jdbcTemplate);

        var startupRetry = new StartupRetry();
        var schema = new ResourceDatabasePopulator(new ClassPathResource("schema.sql"));
        startupRetry.call("create the schema", () -> {
            schema.execute(primaryQuerySlots);
            return null;
        });
        runStartupMaintenance(startupRetry, "check the version of the database", this::checkServerVersion);
        runStartupMaintenance(startupRetry, "reset datasets with interrupted loads or lost uploads", this::resetInterruptedLoadsOrThrow);
        runStartupMaintenance(startupRetry, "drop leftover shadow tables", this::dropLeftoverShadowTablesOrThrow);
        runStartupMaintenance(startupRetry, "drop leftover data tables of deleted datasets", this::dropLeftoverDataTablesOrThrow);

        log.info("Started RowStore {}", versionInfo.getVersion());
    }

    /**
     * Runs a startup maintenance task with retries; a failing task is logged and does not
     * abort the startup.
     */
    private static void runStartupMaintenance(StartupRetry startupRetry, String description, StartupRetry.Task<?> task) {
        // Only DataAccessException is caught; any other exception, e.g., IllegalStateException
        // from checkServerVersion for a too old server, is not caught here and aborts startup.
        try {
            startupRetry.call(description, task);
        } catch (DataAccessException e) {
            log.error("Unable to {}: {}", description, e.getMessage());
        }
    }

    private LimitedDataSource addBudget(String dbName, String budgetName, DataSource target, int maxConnections,
                                        RowStoreConfig.Database db, boolean queryBudget) {
        // The configured wait timeout is in seconds, e.g., 30 becomes 30000 ms.
        var waitMillis = TimeUnit.SECONDS.toMillis(db.getConnectionWaitTimeout());
        var budget = new LimitedDataSource(target, dbName + " " + budgetName, maxConnections, waitMillis, sessionSql(db, queryBudget));
        // Registered by database, then budget name; insertion order is kept, so getConnectionUsage
        // lists budgets in creation order.
        budgets.computeIfAbsent(dbName, k -> new LinkedHashMap<>()).put(budgetName, budget);
        var lockTimeout = db.getQueryLockTimeoutMillis();
        log.info("Limiting {} connections to {} (wait timeout {} s{})", budget.getName(), maxConnections,
                db.getConnectionWaitTimeout(), queryBudget ? ", lock timeout " + (lockTimeout > 0 ? lockTimeout + " ms" : "not set") : "");
        return budget;
    }

    /**
     * SQL run on the connections of a budget: query budgets set the query lock timeout, other
     * budgets of a database with a connection pool reset it, as the pool may hand out a
     * connection that a query budget used before.
     */
    static String sessionSql(RowStoreConfig.Database db, boolean queryBudget) {
        var lockTimeout = db.getQueryLockTimeoutMillis();
        // Zero or negative means no session SQL, so connections keep the server's lock_timeout.
        if (lockTimeout <= 0) {
            return null;
        }
        if (queryBudget) {
            // E.g., 15000 gives "SET lock_timeout = 15000", which PostgreSQL reads as
            // milliseconds.
            return "SET lock_timeout = " + lockTimeout;
        }
        // Without a pool (connectionPoolMax <= 0) no connection is reused from a query budget, so
        // nothing needs resetting.
        return db.getConnectionPoolMax() > 0 ? "RESET lock_timeout" : null;
    }

    private static LimitedDataSource probe(LimitedDataSource querySlots, RowStoreConfig.Database db) {
        // E.g., connectionWaitTimeout 30 s gives min(2000, 30000) = 2000 ms; 1 s gives 1000 ms.
        return querySlots.withWaitTimeout(Math.min(PROBE_WAIT_MILLIS,
                TimeUnit.SECONDS.toMillis(db.getConnectionWaitTimeout())));
    }

    private JdbcTemplate queryTemplate(DataSource budget) {
        var template = new JdbcTemplate(budget);
        // Zero or negative leaves JdbcTemplate's default, so no query timeout is set.
        if (config.getQueryTimeout() > 0) {
            template.setQueryTimeout(config.getQueryTimeout());
        }
        // Lock timeouts and canceled queries are transient, a later attempt may succeed
        var translator = template.getExceptionTranslator();
        // Wraps the existing translator, so only SQLSTATE 55P03 and 57014 become
        // TransientDataAccessResourceException and every other error keeps the default
        // translation.
        template.setExceptionTranslator((task, sql, e) -> isTemporarilyUnavailable(e)
                ? new TransientDataAccessResourceException(task + " failed: " + e.getMessage(), e)
                : translator.translate(task, sql, e));
        return template;
    }

    /**
     * Only the SQLSTATE of this exception is checked, not of its causes.
     */
    static boolean isTemporarilyUnavailable(SQLException e) {
        return LOCK_NOT_AVAILABLE.equals(e.getSQLState()) || QUERY_CANCELED.equals(e.getSQLState());
    }

    private void checkPoolSize(RowStoreConfig.Database db, String dbName) {
        // Probes are not in budgets and are not counted. E.g., query 10 + export 2 + load 4 = 16;
        // a pool of 12 logs the warning.
        var sum = budgets.get(dbName).values().stream().mapToInt(LimitedDataSource::getMaxConnections).sum();
        // A pool max of zero or less means no pool, so there is nothing to compare.
        if (db.getConnectionPoolMax() > 0 && db.getConnectionPoolMax() < sum) {
            log.warn("connectionPoolMax {} of {} is lower than the sum of its connection limits {}, "
                    + "connections may have to wait for the pool", db.getConnectionPoolMax(), dbName, sum);
        }
    }

    private static void checkQueryLockTimeout(RowStoreConfig.Database db, String dbName) {
        if (isQueryLockTimeoutTooShort(db)) {
            log.warn("queryLockTimeout of {} is {} ms, which is not longer than an attempt "
                    + "of a replace to lock a data table ({} s): queries of a dataset arriving "
                    + "during such an attempt may get HTTP 503; set queryLockTimeout (default "
                    + "half of connectionWaitTimeout) to more than {} s", dbName,
                    db.getQueryLockTimeoutMillis(), 3, 3);
        }
    }

    /** Whether the query lock timeout is not longer than the lock attempt of a replace. */
    static boolean isQueryLockTimeoutTooShort(RowStoreConfig.Database db) {
        var lockTimeout = db.getQueryLockTimeoutMillis();
        // The 3 s must match the lock attempt of a replace named in the warning. E.g., 3000 ms
        // warns, 3001 ms does not; zero or negative means not set and never warns.
        return lockTimeout > 0 && lockTimeout <= TimeUnit.SECONDS.toMillis(3);
    }

    private Integer checkServerVersion() {
        var version = jdbcTemplate.queryForObject("SELECT current_setting('server_version_num')::int", Integer.class);
        checkServerVersion(version);
        return version;
    }

    static void checkServerVersion(Integer serverVersionNum) {
        // A null version is accepted, as the check cannot decide.
        if (serverVersionNum != null && serverVersionNum < MIN_SERVER_VERSION) {
            throw new IllegalStateException("PostgreSQL " + versionName(MIN_SERVER_VERSION) + " or later is required, " +
                    "the database runs PostgreSQL " + versionName(serverVersionNum));
        }
    }

    // versionNum is major * 10000 + minor * 100 + patch up to PostgreSQL 9.6, then major * 10000 + patch
    static String versionName(int serverVersionNum) {
        var major = serverVersionNum / 10000;
        // E.g., 90624 gives "9.6", 90600 gives "9.6" and 150004 gives "15".
        return major >= 10 ? String.valueOf(major) : major + "." + (serverVersionNum / 100) % 100;
    }

    /**
     * Sets datasets with interrupted loads or lost uploads to the error status.
     *
     * @return the IDs of datasets whose status has been reset
     */
    public List<String> resetInterruptedLoads() {
        try {
            return resetInterruptedLoadsOrThrow();
        } catch (DataAccessException e) {
            log.error("Unable to reset datasets with interrupted loads or lost uploads: {}", e.getMessage());
            return List.of();
        }
    }

    private List<String> resetInterruptedLoadsOrThrow() {
        var ids = new ArrayList<String>();
        // Status 2 is reset before status 1; the returned list keeps that order.
        ids.addAll(resetStatus(2, "their loads were interrupted"));
        ids.addAll(resetStatus(1, "their queued uploads were lost when RowStore stopped"));
        return ids;
    }

    private List<String> resetStatus(int status, String reason) {
        // One UPDATE with RETURNING, so every row matched is changed and reported in the same
        // statement.
        var ids = jdbcTemplate.queryForList(
                "UPDATE datasets SET status = ? WHERE status = ? RETURNING id::text",
                String.class, 4, status);
        if (!ids.isEmpty()) {
            log.warn("Set status of {} dataset(s) from {} to {} because {}: {}",
                    ids.size(), EtlStatus.toString(status), EtlStatus.toString(4), reason, ids);
        }
        return ids;
    }

    /**
     * Drops shadow tables left behind by replaces.
     *
     * @return the names of dropped tables
     */
    public List<String> dropLeftoverShadowTables() {
        try {
            return dropLeftoverShadowTablesOrThrow();
        } catch (DataAccessException e) {
            log.error("Unable to drop leftover shadow tables: {}", e.getMessage());
            return List.of();
        }
    }

    private List<String> dropLeftoverShadowTablesOrThrow() {
        var dropped = new ArrayList<String>();
        var tables = jdbcTemplate.queryForList(
                "SELECT tablename FROM pg_tables WHERE schemaname = current_schema() AND tablename ~ ?",
                String.class, "^data_[a-f0-9]{32}_new$");
        for (var table : tables) {
            // The table name goes into the DROP statement, only names of the expected form are dropped
            if (table.matches("data_[a-f0-9]{32}_new") && dropTableAtStartup(table, "leftover shadow table")) {
                dropped.add(table);
            }
        }
        if (!dropped.isEmpty()) {
            log.warn("Dropped {} leftover shadow table(s): {}", dropped.size(), dropped);
        }
        return dropped;
    }

    /**
     * Drops leftover data tables that no dataset refers to, neither by its data table name
     * nor by its ID.
     *
     * @return the names of dropped tables
     */
    public List<String> dropLeftoverDataTables() {
        try {
            return dropLeftoverDataTablesOrThrow();
        } catch (DataAccessException e) {
            log.error("Unable to drop leftover data tables of deleted datasets: {}", e.getMessage());
            return List.of();
        }
    }

    private List<String> dropLeftoverDataTablesOrThrow() {
        var dropped = new ArrayList<String>();
        // A table is kept if it matches either the trimmed, lowercased data_table or "data_" plus
        // the ID without dashes; the LEFT JOIN with r.name IS NULL keeps only unreferenced tables.
        var tables = jdbcTemplate.queryForList(
                "WITH referenced AS (SELECT lower(trim(data_table)) AS name FROM datasets WHERE data_table IS NOT NULL " +
                        "UNION SELECT 'data_' || replace(id::text, '-', '') FROM datasets) " +
                        "SELECT t.tablename::text FROM pg_tables t " +
                        "LEFT JOIN referenced r ON r.name = t.tablename::text " +
                        "WHERE t.schemaname = current_schema() AND t.tablename ~ ? AND r.name IS NULL",
                String.class, "^data_[a-f0-9]{32}$");
        for (var table : tables) {
            // The table name goes into the DROP statement, only names of the expected form are dropped
            if (table.matches("data_[a-f0-9]{32}") && dropTableAtStartup(table, "leftover data table")) {
                dropped.add(table);
            }
        }
        if (!dropped.isEmpty()) {
            log.warn("Dropped {} leftover data table(s) of deleted datasets: {}", dropped.size(), dropped);
        }
        return dropped;
    }

    /**
     * Drops a table at startup, with a three second lock timeout. Other processes (e.g., backups)
     * may hold locks on the table; the leftover gets dropped at the next start instead.
     *
     * @return true if the table was dropped
     */
    private boolean dropTableAtStartup(String table, String description) {
        try {
            // SET LOCAL only lasts for the transaction, so the DROP runs in the same one
            jdbcTemplate.execute((ConnectionCallback<Void>) conn -> {
                // Autocommit is off so that SET LOCAL and DROP share one transaction.
                conn.setAutoCommit(false);
                try (var stmt = conn.createStatement()) {
                    stmt.execute("SET LOCAL lock_timeout = '3s'");
                    stmt.execute("DROP TABLE IF EXISTS " + table);
                    conn.commit();
                } catch (SQLException | RuntimeException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException re) {
                        // A failed rollback is attached to the original error instead of replacing
                        // it.
                        e.addSuppressed(re);
                    }
                    throw e;
                }
                return null;
            });
            return true;
        } catch (DataAccessException e) {
            // Connectivity failure means the database is not there, not that the table is locked -
            // the retries of StartupRetry must see it
            if (StartupRetry.isConnectivityFailure(e)) {
                throw e;
            }
            // A lock timeout from SET LOCAL arrives here through the translator of queryTemplate
            // as TransientDataAccessResourceException.
            if (e instanceof TransientDataAccessResourceException) {
                log.error("Unable to drop {} {} within {} s, it is in use (e.g., by a backup); " +
                                "it will be dropped at the next start: {}",
                        description, table, 3, e.getMessage());
            } else {
                log.error("Unable to drop {} {}, skipping it until the next start: {}", description, table, e.getMessage());
            }
            return false;
        }
    }

    /**
     * Started after the application is ready, in the background.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // Runs after the startup maintenance of the constructor has finished.
        startColumnNameCleanup();
    }

    /**
     * Cleans column names of all datasets in a background thread. Skipped if the cleanup has
     * completed before.
     *
     * @return the thread cleaning the column names, or null if the cleanup is skipped
     */
    public Thread startColumnNameCleanup() {
        // Checked once before the thread starts; a completed cleanup never starts again.
        if (maintenanceTasks.isCompleted(COLUMN_NAME_CLEANUP_TASK)) {
            log.info("Column names were cleaned completely before, skipping the cleanup");
            return null;
        }
        // Runs on a virtual thread; errors are only logged, and the returned thread lets callers
        // join it.
        return Thread.ofVirtual().name(COLUMN_NAME_CLEANUP_TASK).start(() -> {
            try {
                cleanColumnNames();
            } catch (RuntimeException e) {
                log.error("Cleaning column names failed", e);
            }
        });
    }

    /**
     * Cleans column names of all datasets, exclusively per dataset.
     *
     * @return the IDs of cleaned datasets
     */
    public List<String> cleanColumnNames() {
        // A null list means the listing failed; the task is not marked completed, so the next
        // start tries again.
        var all = getDatasets().getAll();
        if (all == null) {
            log.error("Unable to clean column names, the datasets could not be listed");
            return List.of();
        }
        var cleaned = new ArrayList<String>();
        var complete = true;
        for (var d : all) {
            var dataset = (PgDataset) d;
            // Checked before each dataset, so a shutdown stops the loop between datasets, not
            // within one.
            if (shuttingDown) {
                log.warn("Stopped cleaning column names, RowStore is shutting down");
                complete = false;
                break;
            }
            try {
                if (!dataset.hasUncleanColumnNames()) {
                    continue;
                }
                // join wraps failures of the exclusive call in CompletionException, unwrapped
                // below.
                var renames = etlProcessor.callExclusively(dataset, dataset::cleanColumnNames).join();
                if (renames == null) { // not cleaned, the cleanup stays incomplete
                    complete = false;
                    continue;
                }
                // An empty result means nothing needed renaming; the dataset is not listed but
                // still counts toward completion.
                if (!renames.isEmpty()) {
                    cleaned.add(dataset.getCanonicalId());
                }
            } catch (CancellationException | RejectedExecutionException e) {
                // Rejected or canceled when the ETL processor is shut down
                log.warn("Stopped cleaning column names, the ETL processor is shut down");
                complete = false;
                break;
            } catch (SQLException | RuntimeException e) {
                complete = false;
                // The whole cleanup gets stopped when the database is not reachable,
                // otherwise every dataset would fail the same way
                var cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                // Tested before isConnectionFailure, so a busy budget, a locked table or a
                // canceled query only skips this dataset instead of stopping the whole cleanup.
                if (LimitedDataSource.isWaitTimeout(cause) || cause instanceof TransientDataAccessResourceException
                        || (cause instanceof SQLException se && isTemporarilyUnavailable(se))) {
                    log.warn("Skipped cleaning column names of dataset {}: {}", dataset.getId(), cause.getMessage());
                } else if (isConnectionFailure(cause)) {
                    log.warn("Stopped cleaning column names, the database is not reachable: {}", cause.getMessage());
                    break;
                } else {
                    log.error("Unable to clean column names of dataset {}", dataset.getId(), cause);
                }
            }
        }
        if (!cleaned.isEmpty()) {
            log.info("Cleaned column names of {} dataset(s): {}", cleaned.size(), cleaned);
        }
        // Marked completed only when every dataset was checked without a skip or failure;
        // otherwise the next start runs the cleanup again.
        if (complete) {
            maintenanceTasks.markCompleted(COLUMN_NAME_CLEANUP_TASK);
        }
        return cleaned;
    }

    /** Refused or dropped connections mark a database outage - stop instead of failing for every dataset. */
    static boolean isConnectionFailure(Throwable t) {
        // Walks the whole cause chain; SQLSTATE class 08 is the connection exception class.
        for (var c = t; c != null; c = c.getCause()) {
            if (c instanceof DataAccessResourceFailureException
                    || c instanceof SQLTransientConnectionException
                    || c instanceof SQLNonTransientConnectionException
                    || (c instanceof SQLException se && se.getSQLState() != null && se.getSQLState().startsWith("08"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Connection getConnection() {
        return connect(primaryQuerySlots);
    }

    @Override
    public Connection getQueryConnection() {
        return connect(querySlots);
    }

    @Override
    public Connection getExportConnection() {
        return connect(exportSlots);
    }

    @Override
    public Connection getLoadConnection() {
        return connect(loadSlots);
    }

    @Override
    public Connection getProbeConnection(boolean queryDatabase) {
        return connect(queryDatabase ? queryProbe : primaryProbe);
    }

    @Override
    public JdbcTemplate getLoadJdbcTemplate() {
        return loadJdbcTemplate;
    }

    JdbcTemplate getProbeJdbcTemplate() {
        return probeJdbcTemplate;
    }

    private static Connection connect(DataSource budget) {
        try {
            return budget.getConnection();
        } catch (SQLException e) {
            // Turns the checked exception into Spring's unchecked hierarchy; as a
            // DataAccessResourceFailureException it counts as a connection failure in
            // isConnectionFailure.
            throw new CannotGetJdbcConnectionException("Failed to obtain JDBC Connection: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Map<String, ConnectionUsage>> getConnectionUsage() {
        Map<String, Map<String, ConnectionUsage>> result = new LinkedHashMap<>();
        budgets.forEach((dbName, dbBudgets) -> {
            Map<String, ConnectionUsage> usage = new LinkedHashMap<>();
            dbBudgets.forEach((budgetName, budget) -> usage.put(budgetName, budget.getUsage()));
            result.put(dbName, usage);
        });
        return result;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Override
    public JdbcTemplate getQueryJdbcTemplate() {
        return queryJdbcTemplate;
    }

    @Override
    public EtlProcessor getEtlProcessor() {
        return etlProcessor;
    }

    @Override
    public Datasets getDatasets() {
        // Created lazily, at most once, under the instance lock.
        synchronized (this) {
            if (datasets == null) {
                datasets = new PgDatasets(this);
            }
        }
        return datasets;
    }

    @Override
    public RowStoreConfig getConfig() {
        return config;
    }

    @PreDestroy
    @Override
    public void shutdown() {
        log.info("Shutting down RowStore");
        // Set before the ETL processor shuts down, so the cleanup loop stops at its next dataset;
        // calls already queued are rejected or canceled and handled in its catch.
        shuttingDown = true;
        etlProcessor.shutdown();
        log.info("Shutdown complete");
    }
}
