/*
 * Checks that LimitedDataSource caps open connections at its budget, runs its init statement on
 * each connection it hands out, and releases a slot only once per connection. probe is a view with
 * a shorter wait timeout that draws on the same budget as the source it came from.
 */
package org.brabedor.rowstore.store.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.brabedor.rowstore.TestDatabase;
import org.brabedor.rowstore.store.ConnectionUsage;
import org.junit.jupiter.api.Test;

class LimitedDataSourceTest {

	@Test
	void budgetLimitsConnectionsAndReleasesOncePerConnection() throws Exception {
		var db = new TestDatabase();
		// Budget of 1 over the test database, with a wait of 200 and a statement run on each new
		// connection.
		var budget = new LimitedDataSource(db.jdbc.getDataSource(), "test", 1, 200, "SET lock_timeout = 1234");
		var probe = budget.withWaitTimeout(100);
		var conn = budget.getConnection();
		try (var stmt = conn.createStatement(); var rs = stmt.executeQuery("SHOW lock_timeout")) {
			assertThat(rs.next()).isTrue();
			// PostgreSQL reports the timeout as 1234ms, which shows the init statement ran on this
			// connection.
			assertThat(rs.getString(1)).isEqualTo("1234ms");
		}
		// Usage reads 1 in use, a max of 1 and nobody waiting.
		assertThat(budget.getUsage()).isEqualTo(new ConnectionUsage(1, 1, 0));
		assertThatThrownBy(probe::getConnection).isInstanceOf(LimitedDataSource.ConnectionWaitTimeoutException.class);
		conn.close();
		// The second close must not free a second slot: if it did, both probe and budget could get
		// a connection below and the expected timeout would not occur.
		conn.close();
		try (var again = probe.getConnection()) {
			assertThatThrownBy(budget::getConnection).satisfies(e -> assertThat(LimitedDataSource.isWaitTimeout(e)).isTrue());
		}
		// With every connection closed, usage is back to 0 in use.
		assertThat(budget.getUsage()).isEqualTo(new ConnectionUsage(0, 1, 0));
	}
}
