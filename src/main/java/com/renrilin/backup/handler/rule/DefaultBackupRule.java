/*
 * Baseline rule: data is compressed, delta block sizes are tiered by file length through
 * BlockSizeRules, and restore uses the plain RestoreStrategy that renames or copies the temp file
 * into place. Subclasses override only the pieces that differ.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.io.Control;

import java.io.File;

public class DefaultBackupRule implements IBackupRule {

	public short getRuleId() {
		return ID.DEFAULT_ID;
	}

	/**
	 * The no-compression and compress-first subclasses return false here.
	 */
	public boolean isCompressed() {
		return true;
	}

	public BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
		return BlockSizeRules.getBlockSizes(bc, fileLength);
	}

	public RestoreStrategy getRestoreStrategy(Control control, IRestoreTool restoreTool, FileVersion fileVersion,
			File outputFile, RestoreJob job) {
		return new RestoreStrategy(control, restoreTool, fileVersion, outputFile, job);
	}
}
