package org.brabedor.rowstore.config;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

/**
 * Renders a {@link RowStoreConfigException} as short startup failure message without stack trace,
 * as it points at a configuration mistake only.
 */
public class RowStoreConfigFailureAnalyzer extends AbstractFailureAnalyzer<RowStoreConfigException> {

    @Override
    protected FailureAnalysis analyze(Throwable rootFailure, RowStoreConfigException cause) {
        // Applies when a RowStoreConfigException appears in the startup failure's cause chain. Its
        // message becomes the description, the fixed text the suggested action.
        return new FailureAnalysis(cause.getMessage(),
                "Fix the configuration (see the Configuration section of the README) and start RowStore again.",
                cause);
    }
}
