/*
 * Specializes the generic manifest manager for the server side, supplying factories for a
 * DestinationClientManifest bound to this manager, properties built from the given file, and stats
 * for a source and target id pair.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupServerStats;

import java.io.File;

public class ServerManifestManager extends
		ManifestManager<BackupServerStats, BackupServerProperties, DestinationClientManifest> {

	public ServerManifestManager(ManifestConfiguration config) {
		super(config);
	}

	@Override
	protected DestinationClientManifest initManifest(ManifestManager m) {
		return new DestinationClientManifest(this);
	}

	@Override
	protected BackupServerProperties initProps(File propsFile) {
		return new BackupServerProperties(propsFile);
	}

	@Override
	protected BackupServerStats initStats(long sourceId, long targetId) {
		return new BackupServerStats(sourceId, targetId);
	}

}
