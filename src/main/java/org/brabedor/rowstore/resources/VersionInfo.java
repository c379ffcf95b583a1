package org.brabedor.rowstore.resources;

import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * The version of RowStore, as the build stamped it.
 */
@Component
public class VersionInfo {

	private final String version;

	public VersionInfo(BuildProperties buildProperties) {
		this.version = buildProperties.getVersion();
	}

	public String getVersion() {
		return version;
	}
}
