/*
 * Legacy rule under COMPRESS_FIRST_128_ID that reports its data as not compressed yet restores
 * through CompressFirstRestoreStrategy, which gunzips the temp file into the output file. Block
 * sizes come unchanged from the default rule.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.handler.strategy.CompressFirstRestoreStrategy;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

@Deprecated
public class CompressFirst128BackupRule extends Default128BackupRule {

	@Override
	public short getRuleId() {
		return ID.COMPRESS_FIRST_128_ID;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public RestoreStrategy getRestoreStrategy(Control control, IRestoreTool restoreTool, FileVersion fileVersion,
			File outputFile, RestoreJob job) {
		return new CompressFirstRestoreStrategy(control, restoreTool, fileVersion, outputFile, job);
	}
}
