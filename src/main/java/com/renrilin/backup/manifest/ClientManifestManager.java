/*
 * Binds ManifestManager to the client types: its hooks create a SourceClientManifest for this
 * manager, BackupClientProperties from the properties file, and BackupClientStats for a source and
 * target id pair.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupClientStats;

import java.io.File;

public class ClientManifestManager extends ManifestManager<BackupClientStats, BackupClientProperties, SourceClientManifest> {

	public ClientManifestManager(ManifestConfiguration config) {
		super(config);
	}

	@Override
	protected SourceClientManifest initManifest(ManifestManager m) {
		// The passed manager is not used; the manifest is built for this instance.
		return new SourceClientManifest(this);
	}

	@Override
	protected BackupClientProperties initProps(File propsFile) {
		return new BackupClientProperties(propsFile);
	}

	@Override
	protected BackupClientStats initStats(long sourceId, long targetId) {
		return new BackupClientStats(sourceId, targetId);
	}

}
