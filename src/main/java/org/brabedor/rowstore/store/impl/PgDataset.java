package org.brabedor.rowstore.store.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.brabedor.rowstore.store.Dataset;
import org.brabedor.rowstore.util.ColumnNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dataset of PostgreSQL, one row of the datasets table. Its rows are kept in its data table.
 */
public class PgDataset implements Dataset {

    private static final Logger log = LoggerFactory.getLogger(PgDataset.class);

    private final PgRowStore rowStore;
    private final UUID id;
    private final String dataTable;
    private final boolean legacyParser;

    PgDataset(PgRowStore rowStore, UUID id, String dataTable, boolean legacyParser) {
        this.rowStore = rowStore;
        this.id = id;
        // Matched as dropLeftoverDataTables matches it, so the table found is the one kept there.
        this.dataTable = dataTable != null ? dataTable.trim().toLowerCase(Locale.ROOT) : "data_" + id.toString().replace("-", "");
        this.legacyParser = legacyParser;
    }

    @Override
    public UUID getId() {
        return id;
    }

    /** The ID as PostgreSQL writes it (id::text). */
    public String getCanonicalId() {
        return id.toString();
    }

    /** Whether a column name of the data table holds a byte order mark or a soft hyphen. */
    public boolean hasUncleanColumnNames() throws SQLException {
        try (var conn = rowStore.getLoadConnection()) {
            return columnNames(conn).stream().anyMatch(name -> name.indexOf(ColumnNames.BYTE_ORDER_MARK) >= 0
                    || name.indexOf(ColumnNames.SOFT_HYPHEN) >= 0);
        }
    }

    /**
     * Renames the columns of the data table to their cleaned names, in one transaction.
     *
     * @return the renames, old to new name, or null if the cleaned names would clash
     */
    public Map<String, String> cleanColumnNames() throws SQLException {
        try (var conn = rowStore.getLoadConnection()) {
            conn.setAutoCommit(false);
            try (var stmt = conn.createStatement()) {
                var names = columnNames(conn);
                var renames = ColumnNames.renamesForStoredNames(names, legacyParser);
                if (renames == null) {
                    log.error("Unable to clean the column names of dataset {}, the cleaned names would clash: {}",
                            id, names.stream().map(ColumnNames::escapeForLog).toList());
                    conn.rollback();
                    return null;
                }
                for (var rename : renames.entrySet()) {
                    stmt.execute("ALTER TABLE " + quote(dataTable) + " RENAME COLUMN " + quote(rename.getKey())
                            + " TO " + quote(rename.getValue()));
                }
                conn.commit();
                return renames;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    private List<String> columnNames(Connection conn) throws SQLException {
        try (var stmt = conn.prepareStatement("SELECT column_name FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
            stmt.setString(1, dataTable);
            try (var rs = stmt.executeQuery()) {
                var names = new ArrayList<String>();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                return names;
            }
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
