/*
 * Groups the state of one restore: backup entity, an open manifest, the queue, and per-restore
 * helpers created fresh here (deferred metadata stack, hardlink cache, block restore tool). The
 * constructor opens the manifest through the manager, and most methods delegate directly to a
 * helper. close() closes the manifest once, asks the manager to close unused files, ends the
 * inflater and empties both caches.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.List;

public final class RestoreEnv {

	private final long envTime;

	private final BackupEntity backupEntity;
	private final ManifestManager manifestMgr;
	private final ClientManifest2 manifest;
	private final RestoreQueue restoreQueue;
	private final DeferredRestoreMetadataStack deferredRestoreMetadata;
	private final RestoreHardlinkCache restoreHardlinkCache;
	private final BlockRestoreTool blockRestoreTool;
	private boolean open;

	public RestoreEnv(BackupEntity backupEntity, ManifestManager manifestMgr, RestoreQueue restoreQueue) {
		// Creation time, used only in toString.
		envTime = System.currentTimeMillis();

		deferredRestoreMetadata = new DeferredRestoreMetadataStack();
		restoreHardlinkCache = new RestoreHardlinkCache();
		blockRestoreTool = new BlockRestoreTool();

		this.backupEntity = backupEntity;
		this.manifestMgr = manifestMgr;
		// The manifest is opened during construction, so the manager must be able to open it here.
		manifest = this.manifestMgr.openManifest();
		this.restoreQueue = restoreQueue;
		open = true;
	}

	public BackupEntity getBackupEntity() {
		return backupEntity;
	}

	public ClientManifest2 getManifest() {
		return manifest;
	}

	public RestoreQueue getRestoreQueue() {
		return restoreQueue;
	}

	public BlockRestoreTool getBlockRestoreTool() {
		return blockRestoreTool;
	}

	public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item) {
		return deferredRestoreMetadata.add(item);
	}

	public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile) {
		return deferredRestoreMetadata.getLast(lastOutputFile);
	}

	public List<MetadataItem> getAllDeferredRestoreMetadata() {
		// Drains the stack; a second call returns an empty list.
		return deferredRestoreMetadata.getAllAndClear();
	}

	public File addRestoreHardlinkFile(long inode, File file) {
		return restoreHardlinkCache.addInode(inode, file);
	}

	public void addRestoreLinked(File file) {
		restoreHardlinkCache.addLinked(file);
	}

	public boolean isRestoreLinked(File file) {
		return restoreHardlinkCache.isLinked(file);
	}

	/**
	 * The open flag guards only the manifest close; the later steps run on every call.
	 */
	public final void close() {
		if(open) {
			manifestMgr.closeManifest(manifest);
		}
		manifestMgr.closeFilesIfUnused();
		// Ends the shared inflater, so the block restore tool must not inflate after close.
		blockRestoreTool.close();
		deferredRestoreMetadata.clear();
		restoreHardlinkCache.clear();
		open = false;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreEnv[");
		buffer.append("envTime = ").append(envTime);
		// Sizes appear in the text only when non-zero.
		int defSize = deferredRestoreMetadata.size();
		if(defSize > 0) {
			buffer.append(", deferredRestoreMetadata.size = ").append(defSize);
		}
		int hlSize = restoreHardlinkCache.size();
		if(hlSize > 0) {
			buffer.append(", restoreHardlinkCache.size = ").append(hlSize);
		}
		buffer.append("]");
		return buffer.toString();
	}
}
