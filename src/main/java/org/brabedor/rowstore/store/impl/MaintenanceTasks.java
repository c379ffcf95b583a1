package org.brabedor.rowstore.store.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Records which maintenance tasks have completed, so that they are skipped at
 * later startups.
 *
 * A task checks whether it has already run ({@link #isCompleted}), and marks
 * itself done ({@link #markCompleted}) when done.
 */
public class MaintenanceTasks {
	private static final Logger log = LoggerFactory.getLogger(MaintenanceTasks.class);

	private static final String TABLE_NAME = "maintenance_tasks";
	private final JdbcTemplate jdbcTemplate;

	public MaintenanceTasks(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** Determines whether the named task has completed. */
	public boolean isCompleted(String name) {
		try {
			// EXISTS always yields exactly one row, so queryForObject does not fail on an empty
			// result.
			Boolean completed = jdbcTemplate.queryForObject(
					"SELECT EXISTS (SELECT 1 FROM " + TABLE_NAME + " WHERE name = ?)",
					Boolean.class, name);
			return Boolean.TRUE.equals(completed);
		} catch (DataAccessException e) {
			// When the status cannot be determined, the task is treated as not completed.
			log.warn("Unable to determine whether maintenance task {} has completed: {}", name, e.getMessage());
			// Returning false makes the task run again, so every task must tolerate running more
			// than once.
			return false;
		}
	}

	/** Records the successful completion of the named task. */
	public void markCompleted(String name) {
		try {
			// Marking an already-recorded task twice is harmless, but ON CONFLICT needs a unique
			// constraint on name.
			jdbcTemplate.update(
					"INSERT INTO " + TABLE_NAME + " (name, completed) VALUES (?, now())"
							+ " ON CONFLICT (name) DO NOTHING",
					name);
			log.info("Maintenance task {} completed, it is skipped at later startups", name);
		} catch (DataAccessException e) {
			// The failure is only logged, so the task runs again at the next startup.
			log.warn("Unable to record the completion of maintenance task {}: {}", name, e.getMessage());
		}
	}
}
