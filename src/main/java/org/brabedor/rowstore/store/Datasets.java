package org.brabedor.rowstore.store;

import java.util.List;

/**
 * The datasets of a store.
 */
public interface Datasets {

    /**
     * @return every dataset, or null if the datasets could not be listed
     */
    List<? extends Dataset> getAll();
}
