package org.brabedor.rowstore.store.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.brabedor.rowstore.store.ConnectionUsage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Connection budget for a data source.
 *
 * Rowstore places an absolute limit on the active connections of a single data
 * source: a caller needs a semaphore permit before obtaining a connection from the
 * target data source, and keeps the permit until the connection is closed. Callers
 * that get no permit within the wait timeout fail with a
 * {@link ConnectionWaitTimeoutException}.
 */
public class LimitedDataSource extends DelegatingDataSource {
	private static final Logger log = LoggerFactory.getLogger(LimitedDataSource.class);

	/** Only slower waits are recorded and logged, hiccups do not mean connection scarcity. */
	static final long SLOW_WAIT_MILLIS = 1000;

	/** At most one warning per interval is logged even if waiting is scarce for a long time. */
	static final long WARN_INTERVAL_MILLIS = 60000;

	/**
	 * The limits and counters of a pool, intentionally shared in this object so
	 * that all the {@link #withWaitTimeout} copies of a data source limit the
	 * same pool.
	 */
	private static final class Slots {
		final String name;
		final int max;
		final Semaphore semaphore;

		final AtomicInteger slowWaits = new AtomicInteger();
		final AtomicInteger timeouts = new AtomicInteger();
		final AtomicLong longestWaitMillis = new AtomicLong();
		final AtomicLong lastWarning = new AtomicLong();

		Slots(String name, int max) {
			this.name = name;
			this.max = max;
			// A fair semaphore hands permits to waiters in arrival order, so a long waiter is not
			// overtaken by later callers.
			this.semaphore = new Semaphore(max, true);
		}
	}

	private final Slots slots;

	private final long waitTimeoutMillis;

	/** Statement executed on each new connection, or null. */
	private final String sessionSql;

	/** Only original data sources (not {@link #withWaitTimeout} copies) record waits. */
	private final boolean recordWaits;

	/**
	 * @param target the data source whose connections to limit
	 * @param name starting case of a human-readable pool name used in log messages
	 * @param maxConnections maximum active connections of the pool
	 * @param waitTimeoutMillis time to wait for an available connection
	 */
	public LimitedDataSource(DataSource target, String name, int maxConnections, long waitTimeoutMillis) {
		this(target, name, maxConnections, waitTimeoutMillis, null);
	}

	/**
	 * @param target the data source whose connections to limit
	 * @param name starting case of a human-readable pool name used in log messages
	 * @param maxConnections maximum active connections of the pool
	 * @param waitTimeoutMillis time to wait for an available connection
	 * @param sessionSql statement executed on each new connection (or null)
	 */
	public LimitedDataSource(DataSource target, String name, int maxConnections, long waitTimeoutMillis,
			String sessionSql) {
		super(target);
		if (maxConnections <= 0 || waitTimeoutMillis <= 0) {
			throw new IllegalArgumentException("Maximum connections and wait timeout must be greater than 0");
		}
		this.slots = new Slots(name, maxConnections);
		this.waitTimeoutMillis = waitTimeoutMillis;
		this.sessionSql = sessionSql;
		this.recordWaits = true;
	}

	private LimitedDataSource(LimitedDataSource budget, long waitTimeoutMillis) {
		super(budget.getTargetDataSource());
		// The copy shares the slots, so its connections count against the same maximum. Only the
		// timeout differs.
		this.slots = budget.slots;
		this.waitTimeoutMillis = waitTimeoutMillis;
		this.sessionSql = budget.sessionSql;
		// Copies never record waits, so only the original's waits count toward the slow-wait and
		// timeout counters.
		this.recordWaits = false;
	}

	/**
	 * Returns a data source limiting the same pool as this one, but waiting for a
	 * connection only at most the given time.
	 */
	public LimitedDataSource withWaitTimeout(long waitTimeoutMillis) {
		if (waitTimeoutMillis <= 0) {
			throw new IllegalArgumentException("Wait timeout must be greater than 0");
		}
		return new LimitedDataSource(this, waitTimeoutMillis);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The permit is taken before the target is asked for a connection. Any failure after this,
		// including a failed session statement, must give it back.
		acquire();
		try {
			// Once limit returns, the proxy owns the permit and returns it on close.
			return limit(prepare(super.getConnection()));
		} catch (Throwable t) {
			slots.semaphore.release();
			throw t;
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		acquire();
		try {
			return limit(prepare(super.getConnection(username, password)));
		} catch (Throwable t) {
			slots.semaphore.release();
			throw t;
		}
	}

	/** The current usage of the pool this data source limits. */
	public ConnectionUsage getUsage() {
		// In use is max minus free permits. For example, with max 10 and 3 free, 7 are in use.
		return new ConnectionUsage(slots.max - slots.semaphore.availablePermits(), slots.max,
				slots.semaphore.getQueueLength());
	}

	/** Starting case of the human-readable pool name used in log messages. */
	public String getName() {
		return slots.name;
	}

	/** Maximum active connections of the pool this data source limits. */
	public int getMaxConnections() {
		return slots.max;
	}

	/** True if the given error or one of its causes means a connection wait timeout. */
	public static boolean isWaitTimeout(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof ConnectionWaitTimeoutException) {
				return true;
			}
		}
		return false;
	}

	private void acquire() throws SQLException {
		long start = System.nanoTime();
		boolean acquired;
		try {
			acquired = slots.semaphore.tryAcquire(waitTimeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that tryAcquire cleared, so callers up the stack still
			// see it.
			Thread.currentThread().interrupt();
			throw new SQLTransientConnectionException("Interrupted while waiting for a " + slots.name + " connection", e);
		}
		// nanoTime is used because wall-clock jumps could make the wait negative or too large.
		long waitedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		if (!acquired) {
			if (recordWaits) {
				recordSlowWait(waitedMillis, true);
			}
			throw new ConnectionWaitTimeoutException(
					"No " + slots.name + " connection available within " + waitTimeoutMillis + " ms, all "
							+ slots.max + " in use");
		}
		// Waits under one second are ignored, so brief contention never triggers a warning.
		if (recordWaits && waitedMillis >= SLOW_WAIT_MILLIS) {
			recordSlowWait(waitedMillis, false);
		}
	}

	private Connection prepare(Connection conn) throws SQLException {
		if (sessionSql != null) {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute(sessionSql);
			} catch (SQLException | RuntimeException e) {
				// The connection is closed before rethrowing, so it does not leak. The caller then
				// releases the permit.
				conn.close();
				throw e;
			}
		}
		return conn;
	}

	private void recordSlowWait(long waitedMillis, boolean timedOut) {
		(timedOut ? slots.timeouts : slots.slowWaits).incrementAndGet();
		slots.longestWaitMillis.accumulateAndGet(waitedMillis, Math::max);

		long now = System.currentTimeMillis();
		long last = slots.lastWarning.get();
		// The compare-and-set lets only one of several racing threads log per interval. Because
		// lastWarning starts at 0, the first slow wait warns at once.
		if (now - last >= WARN_INTERVAL_MILLIS && slots.lastWarning.compareAndSet(last, now)) {
			ConnectionUsage usage = getUsage();
			// The counters are reset as they are read, so each warning covers only the time since
			// the previous one.
			log.warn("{} connections are scarce: since the last warning, {} request(s) waited longer than {} ms for"
							+ " a connection and {} request(s) got none within {} ms; longest wait {} ms,"
							+ " in use {}/{}, waiting {}",
					slots.name,
					slots.slowWaits.getAndSet(0),
					SLOW_WAIT_MILLIS,
					slots.timeouts.getAndSet(0),
					waitTimeoutMillis,
					slots.longestWaitMillis.getAndSet(0),
					usage.inUse(),
					usage.max(),
					usage.waiting());
		}
	}

	private Connection limit(Connection target) {
		// Closing twice must release only once, or the semaphore would grant more than max
		// permits.
		AtomicBoolean released = new AtomicBoolean();
		return (Connection) Proxy.newProxyInstance(LimitedDataSource.class.getClassLoader(),
				new Class<?>[]{Connection.class},
				new Handler(target, () -> {
					if (released.compareAndSet(false, true)) {
						slots.semaphore.release();
					}
				}));
	}

	/**
	 * The error thrown when waiting for a connection is unsuccessful.
	 */
	public static class ConnectionWaitTimeoutException extends SQLTransientConnectionException {
		public ConnectionWaitTimeoutException(String message) {
			super(message);
		}
	}

	/**
	 * Invoked on the connection returned by the target data source, returning the
	 * permit at closing. Equality and hash code are those of the proxy itself.
	 */
	private record Handler(Connection target, Runnable onClose) implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			int parameterCount = method.getParameterCount();

			if (parameterCount == 1 && methodName.equals("equals") && method.getParameterTypes()[0] == Object.class) {
				// Equality and hash use the proxy's identity. Delegating them would make the proxy
				// equal to its bare target.
				return proxy == args[0];
			}
			if (parameterCount == 0 && methodName.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}

			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the target's own SQLException.
				throw e.getCause();
			} finally {
				// In finally, so the permit is returned even when the target's close throws.
				if (parameterCount == 0 && methodName.equals("close")) {
					onClose.run();
				}
			}
		}
	}
}
