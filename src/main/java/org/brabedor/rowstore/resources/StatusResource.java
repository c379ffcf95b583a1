/*
 * Answers GET /status. It first takes and closes a probe connection of the primary database and
 * then one of the query database, so an unavailable database throws before any body is built. It
 * then reports the version and the usage of each connection budget, as JSON or as plain text,
 * depending on content negotiation.
 */
package org.brabedor.rowstore.resources;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.brabedor.rowstore.RowStoreApplication;
import org.brabedor.rowstore.store.RowStore;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The status of RowStore: its version and the usage of its connection budgets. Answers 503 (by
 * the DatabaseExceptionHandler) if the primary or the query database is not available.
 */
@RestController
public class StatusResource {

	private final RowStore rowStore;
	private final VersionInfo versionInfo;

	public StatusResource(RowStore rowStore, VersionInfo versionInfo) {
		this.rowStore = rowStore;
		this.versionInfo = versionInfo;
	}

	@GetMapping("/status")
	public ResponseEntity<?> getStatus(HttpServletRequest request) throws SQLException {
		// The connection serves only to test availability; a failure propagates out of the method.
		rowStore.getProbeConnection(false).close();
		rowStore.getProbeConnection(true).close();

		var usage = rowStore.getConnectionUsage();
		MediaType mediaType = ContentNegotiation.select(request, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN);
		if (mediaType.equals(MediaType.TEXT_PLAIN)) {
			// The first line holds the name and version. Then each database and budget gets a line
			// such as "<database> <budget>: 3/10 in use, 0 waiting".
			var text = new StringBuilder(RowStoreApplication.NAME + " " + versionInfo.getVersion() + "\n");
			usage.forEach((database, budgets) -> budgets.forEach((budget, u) -> text.append(database).append(' ')
					.append(budget).append(": ").append(u.inUse()).append('/').append(u.max()).append(" in use, ")
					.append(u.waiting()).append(" waiting\n")));
			return ResponseEntity.ok().contentType(mediaType).body(text.toString());
		}
		// A LinkedHashMap keeps "version" ahead of "connections" in the JSON.
		var status = new LinkedHashMap<String, Object>();
		status.put("version", versionInfo.getVersion());
		status.put("connections", usage);
		return ResponseEntity.ok().contentType(mediaType).body(status);
	}
}
