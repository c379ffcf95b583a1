/*
 * Lists every row of the datasets table through the store's JdbcTemplate and wraps each row in a
 * PgDataset, ordered by id. A DataAccessException is logged and turned into a null result rather
 * than thrown.
 */
package org.brabedor.rowstore.store.impl;

import java.util.List;
import java.util.UUID;

import org.brabedor.rowstore.store.Datasets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * The datasets of PostgreSQL, the rows of the datasets table.
 */
public class PgDatasets implements Datasets {

    private static final Logger log = LoggerFactory.getLogger(PgDatasets.class);

    private final PgRowStore rowStore;

    public PgDatasets(PgRowStore rowStore) {
        this.rowStore = rowStore;
    }

    @Override
    public List<PgDataset> getAll() {
        try {
            // data_table may be null; PgDataset then derives the table name from the id.
            return rowStore.getJdbcTemplate().query("SELECT id, data_table, legacy_parser FROM datasets ORDER BY id",
                    (rs, row) -> new PgDataset(rowStore, rs.getObject("id", UUID.class), rs.getString("data_table"),
                            rs.getBoolean("legacy_parser")));
        } catch (DataAccessException e) {
            log.error("Unable to list the datasets: {}", e.getMessage());
            // Callers must check for null, as Datasets.getAll documents.
            return null;
        }
    }
}
