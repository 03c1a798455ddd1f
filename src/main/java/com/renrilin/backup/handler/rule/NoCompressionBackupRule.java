/*
 * Rule chosen for files matching the no-compression patterns: data is not compressed and delta
 * uses one fixed no-compression block size whatever the file length.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

public class NoCompressionBackupRule extends DefaultBackupRule {

	@Override
	public short getRuleId() {
		return ID.NO_COMPRESS_ID;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
		return BlockSizeRules.getNoCompressionBlockSizes(bc);
	}
}
