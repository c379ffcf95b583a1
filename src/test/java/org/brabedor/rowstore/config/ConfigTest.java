/*
 * Tests three pieces: which failures StartupRetry treats as an unreachable database, its doubling
 * and capped delays, and the 503 answer of DatabaseExceptionHandler.
 */
package org.brabedor.rowstore.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.mock.web.MockHttpServletResponse;

class ConfigTest {

	@Test
	void onlyAnUnreachableDatabaseIsRetried() {
		// SQL states 08001 and 57P03 count as connectivity failures, and so does a
		// ConnectException found as a cause.
		assertThat(StartupRetry.isConnectivityFailure(new SQLException("refused", "08001"))).isTrue();
		assertThat(StartupRetry.isConnectivityFailure(new SQLException("starting up", "57P03"))).isTrue();
		assertThat(StartupRetry.isConnectivityFailure(new IllegalStateException(new ConnectException()))).isTrue();
		assertThat(StartupRetry.isConnectivityFailure(new SQLException("no table", "42P01"))).isFalse();
		// the first SQL state of the cause chain decides
		assertThat(StartupRetry.isConnectivityFailure(new SQLException("no table", "42P01", new SQLException("x", "08006"))))
				.isFalse();
		assertThat(StartupRetry.isConnectivityFailure(new IllegalStateException("bad config"))).isFalse();
	}

	@Test
	void retriesWithDoublingDelayUpToTheMaximum() {
		var sleeps = new ArrayList<Long>();
		// The delay starts at 1000 ms and is capped at 60000 ms. The sleeper records each delay
		// instead of sleeping.
		var retry = new StartupRetry(1000, 60_000, sleeps::add);
		// Attempt 2 gives 1000·2 = 2000. Attempt 7 would give 64000, which is capped to 60000, and
		// a very large attempt number still gives the cap.
		assertThat(retry.delay(2)).isEqualTo(2000);
		assertThat(retry.delay(7)).isEqualTo(60_000);
		assertThat(retry.delay(1000)).isEqualTo(60_000);

		var attempts = new AtomicInteger();
		// Three refused attempts, then success, record three sleeps: 1000, 2000 and 4000.
		assertThat(retry.call("connect", () -> {
			if (attempts.incrementAndGet() < 4) {
				throw new SQLException("refused", "08001");
			}
			return "ok";
		})).isEqualTo("ok");
		assertThat(sleeps).containsExactly(1000L, 2000L, 4000L);

		// An IOException is not a connectivity failure, so it is wrapped at once and no further
		// sleep is recorded.
		assertThatThrownBy(() -> retry.call("read", () -> {
			throw new IOException("broken");
		})).isInstanceOf(IllegalStateException.class).hasMessage("Unable to read: broken");
		assertThat(sleeps).hasSize(3);
	}

	@Test
	void transientDatabaseFailureGives503UnlessCommitted() {
		var handler = new DatabaseExceptionHandler();
		var failure = new TransientDataAccessResourceException("lock timeout");
		// A transient failure gives 503 with Retry-After 5.
		var answer = handler.handleDatabaseUnavailable(failure, new MockHttpServletResponse());
		assertThat(answer.getStatusCode().value()).isEqualTo(503);
		assertThat(answer.getHeaders().getFirst("Retry-After")).isEqualTo("5");

		var committed = new MockHttpServletResponse();
		committed.setCommitted(true);
		// Once the response is committed, its status can no longer change, so the handler rethrows
		// the same exception.
		assertThatThrownBy(() -> handler.handleDatabaseUnavailable(failure, committed)).isSameAs(failure);
	}
}
