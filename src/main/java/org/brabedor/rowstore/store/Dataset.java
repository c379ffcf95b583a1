package org.brabedor.rowstore.store;

import java.util.UUID;

/**
 * A dataset, kept in a data table of the store.
 */
public interface Dataset {

    UUID getId();
}
