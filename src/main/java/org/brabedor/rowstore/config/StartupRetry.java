package org.brabedor.rowstore.config;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Retries a RowStore startup task with exponential backoff, if a database that is not reachable
 * yet is the reason for the failure.
 *
 * All other startup failures re-throw immediately, so that e.g. configuration errors are reported
 * without delay. Waiting for an unreachable database is logged on every attempt.
 */
public class StartupRetry {

    private static final Logger log = LoggerFactory.getLogger(StartupRetry.class);

    static final long INITIAL_DELAY_MILLIS = 1_000;
    static final long MAX_DELAY_MILLIS = 60_000;

    /** SQL states outside class 08 that indicate an unavailable database. */
    private static final Set<String> UNAVAILABLE_SQL_STATES = Set.of(
            "57P01", // admin_shutdown
            "57P02", // crash_shutdown
            "57P03", // cannot_connect_now
            "53300"  // too_many_connections
    );

    private final long initialDelayMillis;
    private final long maxDelayMillis;
    private final Sleeper sleeper;

    public StartupRetry() {
        this(INITIAL_DELAY_MILLIS, MAX_DELAY_MILLIS, Thread::sleep);
    }

    StartupRetry(long initialDelayMillis, long maxDelayMillis, Sleeper sleeper) {
        this.initialDelayMillis = initialDelayMillis;
        this.maxDelayMillis = maxDelayMillis;
        this.sleeper = sleeper;
    }

    @FunctionalInterface
    public interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Runs the task, retrying with exponential backoff as long as the database is not reachable.
     * Other exceptions are thrown without delay. Shutting down RowStore while waiting interrupts
     * the wait regardless of the backoff delay.
     */
    public <T> T call(String description, Task<T> task) {
        // Captured here because the hook runs on its own thread and must interrupt the waiting
        // thread, not itself.
        Thread waiter = Thread.currentThread();
        Thread shutdownHook = null;
        try {
            int attempt = 1;
            while (true) {
                try {
                    T result = task.run();
                    if (attempt > 1) {
                        log.info("Database reachable again, managed to {} after {} attempts", description, attempt);
                    }
                    return result;
                } catch (Exception e) {
                    // Any other failure ends the call on its first occurrence. Checked exceptions
                    // are wrapped because call declares none.
                    if (!isConnectivityFailure(e)) {
                        if (e instanceof RuntimeException re) {
                            throw re;
                        }
                        throw new IllegalStateException("Unable to " + description + ": " + e.getMessage(), e);
                    }
                    // With the default delays, attempts 1 to 7 wait 1, 2, 4, 8, 16, 32 and 60 s,
                    // and every later attempt 60 s. There is no attempt limit.
                    long delay = delay(attempt);
                    log.warn("Database not reachable, unable to {} (attempt {}), retrying in {} s: {}",
                            description, attempt, delay / 1000.0, rootMessage(e));
                    // Registered once and only if a wait happens, so a first-try success never
                    // touches the shutdown hooks.
                    if (shutdownHook == null) {
                        // shutdown should not have to wait out the current backoff
                        shutdownHook = new Thread(waiter::interrupt, "startup-retry-interrupter");
                        Runtime.getRuntime().addShutdownHook(shutdownHook);
                    }
                    try {
                        sleeper.sleep(delay);
                        attempt++;
                    } catch (InterruptedException ie) {
                        // restore the interrupt flag
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted while waiting for the database to " + description, e);
                    }
                }
            }
        } finally {
            // Removed so that a completed startup does not leave a hook that would interrupt this
            // thread at a later shutdown.
            if (shutdownHook != null) {
                try {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                } catch (IllegalStateException ignored) {
                    // JVM is already shutting down
                }
            }
        }
    }

    /** Delay before the retry after the given attempt: doubling from the initial delay, capped at the maximum delay. */
    long delay(int attempt) {
        long delay = initialDelayMillis;
        // Doubling stops once the cap is reached, so a high attempt count cannot overflow the
        // delay.
        for (int i = 1; i < attempt && delay < maxDelayMillis; i++) {
            delay *= 2;
        }
        return Math.min(delay, maxDelayMillis);
    }

    /** Heuristic: does the exception indicate a database that is not reachable yet? */
    public static boolean isConnectivityFailure(Throwable t) {
        String state = firstSqlState(t);
        // The first SQL state in the cause chain decides, even if a later cause is a connection
        // exception. Class 08 covers connection exceptions.
        if (state != null) {
            return state.startsWith("08") || UNAVAILABLE_SQL_STATES.contains(state);
        }
        // Without any SQL state, the exception types in the cause chain decide. A cause that
        // refers to itself ends the walk.
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            if (c instanceof SQLTransientConnectionException
                    || c instanceof SQLNonTransientConnectionException
                    || c instanceof DataAccessResourceFailureException
                    || c instanceof ConnectException
                    || c instanceof SocketTimeoutException
                    || c instanceof NoRouteToHostException
                    || c instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }

    private static String firstSqlState(Throwable t) {
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            if (c instanceof SQLException se && se.getSQLState() != null) {
                return se.getSQLState();
            }
        }
        return null;
    }

    private static String rootMessage(Throwable t) {
        Throwable root = t;
        String sqlState = null;
        // The reported class and message are those of the deepest cause. The SQL state is that of
        // the deepest SQLException that has one.
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            root = c;
            if (c instanceof SQLException se && se.getSQLState() != null) {
                sqlState = se.getSQLState();
            }
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage()
                + (sqlState != null ? " (SQL state " + sqlState + ")" : "");
    }

    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }
}
