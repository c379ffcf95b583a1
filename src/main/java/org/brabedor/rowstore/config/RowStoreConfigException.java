package org.brabedor.rowstore.config;

/**
 * Thrown when the RowStore configuration is missing or invalid. Analyzed by
 * {@link RowStoreConfigFailureAnalyzer}, which avoids a stack trace on startup failures that are
 * caused by a configuration mistake only.
 */
public class RowStoreConfigException extends IllegalStateException {

    /**
     * As an IllegalStateException, this is also caught by handlers for that type.
     */
    public RowStoreConfigException(String message) {
        super(message);
    }

    public RowStoreConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
