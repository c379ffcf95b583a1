package org.brabedor.rowstore.store;

import java.sql.Connection;
import java.util.Map;

import org.brabedor.rowstore.etl.EtlProcessor;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The database that keeps the datasets, with a connection budget for each kind of work.
 */
public interface RowStore {

    /** A connection of the primary database's query budget. */
    Connection getConnection();

    /** A connection of the query database's query budget. */
    Connection getQueryConnection();

    /** A connection of the query database's export budget. */
    Connection getExportConnection();

    /** A connection of the primary database's budget for ETL work. */
    Connection getLoadConnection();

    /** A connection that tells whether the primary or the query database is available, with a short wait. */
    Connection getProbeConnection(boolean queryDatabase);

    JdbcTemplate getLoadJdbcTemplate();

    /** The usage of each connection budget, by database and budget name. */
    Map<String, Map<String, ConnectionUsage>> getConnectionUsage();

    JdbcTemplate getJdbcTemplate();

    JdbcTemplate getQueryJdbcTemplate();

    EtlProcessor getEtlProcessor();

    Datasets getDatasets();

    RowStoreConfig getConfig();

    void shutdown();
}
