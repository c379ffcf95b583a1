/*
 * Builds the Spring beans that hold RowStore's configuration and its data sources. It reads the
 * configuration first and applies its log level, and both data sources are then built from it. The
 * query data source reuses the primary bean when the configuration hands back the same Database
 * object. Otherwise it builds a second data source under the name "queryDatabase".
 */
package org.brabedor.rowstore.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.brabedor.rowstore.store.RowStoreConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The configuration of RowStore and the data sources of its databases. Creating the data sources
 * does not connect, so RowStore can start before its database does.
 */
@Configuration
public class RowStoreConfiguration {

    @Bean
    public RowStoreConfig rowStoreConfig(@Value("${rowstore.config.uri:}") String uri, LoggingSystem loggingSystem) {
        var config = RowStoreConfig.read(uri);
        // A null level leaves the logging defaults as they are.
        if (config.getLogLevel() != null) {
            loggingSystem.setLogLevel("org.brabedor.rowstore", config.getLogLevel());
        }
        return config;
    }

    @Bean
    @Primary
    public DataSource dataSource(RowStoreConfig config) {
        return dataSource(config.getDatabase(), "database");
    }

    @Bean
    public DataSource queryDataSource(RowStoreConfig config, DataSource dataSource) {
        // This compares by identity. RowStoreConfig returns the very same object when no
        // "queryDatabase" is configured, so a query database whose keys equal the primary's still
        // gets its own data source.
        return config.getQueryDatabase() == config.getDatabase() ? dataSource : dataSource(config.getQueryDatabase(), "queryDatabase");
    }

    private static DataSource dataSource(RowStoreConfig.Database db, String name) {
        // A maximum of 0 or less gets a DriverManagerDataSource without pooling.
        if (db.getConnectionPoolMax() <= 0) {
            return new DriverManagerDataSource(db.getUrl(), db.getUser(), db.getPassword());
        }
        // The pool is created at the first request for a connection.
        var pool = new HikariDataSource();
        pool.setPoolName(name);
        pool.setJdbcUrl(db.getUrl());
        pool.setUsername(db.getUser());
        pool.setPassword(db.getPassword());
        pool.setMaximumPoolSize(db.getConnectionPoolMax());
        // The wait is configured in seconds, so the default of 30 becomes 30000 ms.
        pool.setConnectionTimeout(TimeUnit.SECONDS.toMillis(db.getConnectionWaitTimeout()));
        return pool;
    }
}
