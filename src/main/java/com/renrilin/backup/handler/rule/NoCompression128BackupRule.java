/*
 * Legacy rule under NO_COMPRESS_128_ID that marks data uncompressed and uses the single
 * no-compression block size whatever the file length.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

@Deprecated
public class NoCompression128BackupRule extends Default128BackupRule {

	@Override
	public short getRuleId() {
		return ID.NO_COMPRESS_128_ID;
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
