package org.brabedor.rowstore.config;

import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.brabedor.rowstore.store.impl.LimitedDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class DatabaseExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(DatabaseExceptionHandler.class);

    /** Client backoff hint in seconds, sent in the Retry-After header of all 503 responses. */
    static final int RETRY_AFTER_SECONDS = 5;

    /**
     * Minimum interval between two WARN log entries for temporarily unavailable databases.
     * Occurrences in between are counted and reported in aggregated form.
     */
    static final long WARN_INTERVAL_MILLIS = 60_000;

    private final AtomicLong lastWarning = new AtomicLong();
    private final AtomicInteger unwarned = new AtomicInteger();

    /**
     * The database is unavailable or overloaded: no connection could be obtained in time, or a
     * temporary resource failure occurred. The response is 503 Service Unavailable with a
     * Retry-After header.
     *
     * If the response has already been (partially) committed, the exception is rethrown and the
     * exception handling of the servlet container takes effect instead.
     */
    @ExceptionHandler({DataAccessResourceFailureException.class, TransientDataAccessResourceException.class})
    public ResponseEntity<Void> handleDatabaseUnavailable(DataAccessException e, HttpServletResponse response) {
        // Once committed, status and headers can no longer be changed, so a 503 could not be sent
        // anyway.
        if (response.isCommitted()) {
            throw e;
        }
        String cause = NestedExceptionUtils.getMostSpecificCause(e).getMessage();
        // Connection wait timeouts are logged at DEBUG only; the 503 with Retry-After already
        // tells the client what to do.
        if (LimitedDataSource.isWaitTimeout(e)) {
            log.debug("No database connection available: {} ({})", e.getMessage(), cause);
        } else if (e instanceof TransientDataAccessResourceException) {
            warnAggregated(e.getMessage(), cause);
        } else {
            // Resource failures are logged at ERROR every time, without the rate limit that
            // transient failures get.
            log.error("Database unavailable: {} ({})", e.getMessage(), cause);
        }
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header(HttpHeaders.RETRY_AFTER, String.valueOf(RETRY_AFTER_SECONDS))
                .build();
    }

    private void warnAggregated(String message, String cause) {
        // The count includes the current failure, so the WARN that this call may emit covers it
        // too.
        int count = unwarned.incrementAndGet();
        long now = System.currentTimeMillis();
        long last = lastWarning.get();
        // lastWarning starts at 0, so the first transient failure always warns. If several threads
        // pass the interval check together, compareAndSet lets only one of them warn and the
        // others log at DEBUG.
        if (now - last >= WARN_INTERVAL_MILLIS && lastWarning.compareAndSet(last, now)) {
            // getAndSet(0) also takes in failures counted by other threads since the last warning,
            // e.g. 7 failures within a minute are reported as 7.
            log.warn("Database temporarily unavailable (lock or statement timeout), {} response(s) with 503 since the last warning; latest: {} ({})", unwarned.getAndSet(0), message, cause);
        } else {
            log.debug("Database temporarily unavailable ({} not yet reported): {} ({})", count, message, cause);
        }
    }
}
