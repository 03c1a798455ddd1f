/*
 * Chooses delta block sizes for a file from the configured size thresholds, listing the larger
 * size first and giving two sizes except to files shorter than one normal block. The
 * no-compression variant always returns the single configured no-compression size.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

public class BlockSizeRules {

	public static BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
		BlockSizes blockSizes = new BlockSizes();
		Integer smallBlockSize = bc.smallBlockSize.getValue();
		Integer blockSize = bc.blockSize.getValue();
		Integer largeBlockSize = bc.largeBlockSize.getValue();
		Integer veryLargeBlockSize = bc.veryLargeBlockSize.getValue();
		// The test compares the file length with the normal block size, not a file-size threshold;
		// with blockSize 1024, a 500-byte file gets only the small block size.
		if (fileLength < blockSize.intValue()) {
			blockSizes.add(smallBlockSize);
		} else if (fileLength < bc.largeFileBytes.getValue().longValue()) {
			blockSizes.add(blockSize);
			blockSizes.add(smallBlockSize);
		} else if (fileLength < bc.veryLargeFileBytes.getValue().longValue()) {
			blockSizes.add(largeBlockSize);
			blockSizes.add(blockSize);
		} else {
			blockSizes.add(veryLargeBlockSize);
			blockSizes.add(largeBlockSize);
		}
		return blockSizes;
	}

	public static BlockSizes getNoCompressionBlockSizes(BackupConfig bc) {
		BlockSizes blockSizes = new BlockSizes();
		Integer noCompressBlockSize = bc.noCompressBlockSize.getValue();
		blockSizes.add(noCompressBlockSize);
		return blockSizes;
	}
}
