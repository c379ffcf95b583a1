/*
 * Parses the JSON configuration file into immutable fields. read checks the URI, loads the file
 * and parses it, and the constructor then takes each key, falling back to a default where there is
 * one. A missing URI, an unreadable file, invalid JSON, a blank required key or an unknown log
 * level raises RowStoreConfigException. The nested Database class holds the connection limits of
 * the primary database and of an optional query database.
 */
package org.brabedor.rowstore.store;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.brabedor.rowstore.config.RowStoreConfigException;
import org.springframework.boot.logging.LogLevel;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The configuration of RowStore, read from a JSON file (rowstore.json). The README's section
 * "Configuration" describes its keys.
 */
public class RowStoreConfig {

    private final LogLevel logLevel;
    private final boolean accessLogEnabled;
    private final String baseURL;
    private final List<String> corsAllowedOrigins;
    private final List<String> trustedProxies;
    private final long maxUploadSize;
    private final int queryTimeout;
    private final int maxEtlProcesses;
    private final Database database;
    private final Database queryDatabase;

    private RowStoreConfig(JsonNode json) {
        // An absent key gives null, and a null level leaves logLevel null.
        var level = json.path("loglevel").asString(null);
        try {
            // The value is trimmed and upper-cased with Locale.ROOT, so " warn " becomes WARN
            // whatever the default locale is.
            logLevel = level == null ? null : LogLevel.valueOf(level.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new RowStoreConfigException("\"loglevel\" " + level + " is not a log level such as DEBUG, INFO or WARN");
        }
        accessLogEnabled = json.path("accessLogEnabled").asBoolean(true);
        // A baseURL that is absent or only whitespace fails startup.
        baseURL = required(json, "baseURL", "The configuration");
        corsAllowedOrigins = strings(json.path("corsAllowedOrigins"));
        // The isArray check keeps an absent key as null, while [] gives an empty list. Filters can
        // then tell "not configured" apart from "trust none".
        trustedProxies = json.path("trustedproxies").isArray() ? strings(json.path("trustedproxies")) : null;
        // The default is 100 MiB, or 104857600 bytes.
        maxUploadSize = json.path("maxUploadSize").asLong(100L * 1024 * 1024);
        queryTimeout = json.path("queryTimeout").asInt(0);
        maxEtlProcesses = json.path("maxEtlProcesses").asInt(4);
        database = new Database(json.path("database"), "database");
        // When the key is absent or not an object, the query database is the same instance as the
        // primary. RowStoreConfiguration relies on that identity.
        queryDatabase = json.path("queryDatabase").isObject() ? new Database(json.path("queryDatabase"), "queryDatabase") : database;
    }

    /**
     * Reads the configuration from a file: URI.
     *
     * @throws RowStoreConfigException if the URI is missing, the file cannot be read or its content is invalid
     */
    public static RowStoreConfig read(String uri) {
        // A blank URI also covers the empty default of the rowstore.config.uri property.
        if (uri == null || uri.isBlank()) {
            throw new RowStoreConfigException("No configuration given, start RowStore with --rowstore.config.uri=file:///path/to/rowstore.json");
        }
        String content;
        try {
            // URI.create and Path.of throw runtime exceptions for a malformed URI or a scheme with
            // no file system. Catching RuntimeException turns those into RowStoreConfigException
            // as well.
            content = Files.readString(Path.of(URI.create(uri.trim())));
        } catch (IOException | RuntimeException e) {
            throw new RowStoreConfigException("Unable to read the configuration " + uri + ": " + e, e);
        }
        try {
            return new RowStoreConfig(JsonMapper.shared().readTree(content));
        } catch (JacksonException e) {
            throw new RowStoreConfigException("The configuration " + uri + " is not valid JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * An absent key gives "", so absent and blank fail alike, with messages such as "\"database\"
     * of the configuration has no \"url\"".
     */
    private static String required(JsonNode json, String key, String where) {
        var value = json.path(key).asString("");
        if (value.isBlank()) {
            throw new RowStoreConfigException(where + " has no \"" + key + "\"");
        }
        return value;
    }

    /**
     * The elements are converted in order into a list that cannot be modified.
     */
    private static List<String> strings(JsonNode array) {
        return array.values().stream().map(JsonNode::asString).toList();
    }

    /** The level of the org.brabedor.rowstore loggers, or null to keep the default. */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public boolean isAccessLogEnabled() {
        return accessLogEnabled;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public List<String> getCorsAllowedOrigins() {
        return corsAllowedOrigins;
    }

    /** The trusted proxies, or null if none are configured (which is not the same as an empty list). */
    public List<String> getTrustedProxies() {
        return trustedProxies;
    }

    /** In bytes. */
    public long getMaxUploadSize() {
        return maxUploadSize;
    }

    /** In seconds, 0 for none. */
    public int getQueryTimeout() {
        return queryTimeout;
    }

    public int getMaxEtlProcesses() {
        return maxEtlProcesses;
    }

    public Database getDatabase() {
        return database;
    }

    /** The query database, the very same object as {@link #getDatabase()} if none is configured. */
    public Database getQueryDatabase() {
        return queryDatabase;
    }

    /** A PostgreSQL database and the limits of its connections. */
    public static class Database {

        private final String url;
        private final String user;
        private final String password;
        private final int maxQueryConnections;
        private final int maxExportConnections;
        private final int connectionWaitTimeout;
        private final long queryLockTimeoutMillis;
        private final int connectionPoolMax;

        /**
         * The key is used only to name the object in error messages.
         */
        private Database(JsonNode json, String key) {
            url = required(json, "url", "\"" + key + "\" of the configuration");
            // The user and the password stay null when absent and are passed on as null.
            user = json.path("user").asString(null);
            password = json.path("password").asString(null);
            maxQueryConnections = json.path("maxQueryConnections").asInt(10);
            maxExportConnections = json.path("maxExportConnections").asInt(2);
            connectionWaitTimeout = json.path("connectionWaitTimeout").asInt(30);
            // By default the timeout is half the connection wait, converted to milliseconds: a
            // wait of 30 s gives 15000 ms. The multiplication by 1000L runs in long.
            queryLockTimeoutMillis = json.path("queryLockTimeout").asLong(connectionWaitTimeout * 1000L / 2);
            // The default of 0 means no pool, which gives a DriverManagerDataSource.
            connectionPoolMax = json.path("connectionPoolMax").asInt(0);
        }

        /** The JDBC URL. */
        public String getUrl() {
            return url;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public int getMaxQueryConnections() {
            return maxQueryConnections;
        }

        public int getMaxExportConnections() {
            return maxExportConnections;
        }

        /** In seconds. */
        public int getConnectionWaitTimeout() {
            return connectionWaitTimeout;
        }

        /** In milliseconds, 0 or less for none. */
        public long getQueryLockTimeoutMillis() {
            return queryLockTimeoutMillis;
        }

        /** 0 or less for no pool. */
        public int getConnectionPoolMax() {
            return connectionPoolMax;
        }
    }
}
