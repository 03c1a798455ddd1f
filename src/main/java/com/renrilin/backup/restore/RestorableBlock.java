package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Common interface for objects that represent regular block data in a snapshot.
 */
public interface RestorableBlock {

	/**
	 * Accessors for a single stored block: its type, data, block number and the checksums used
	 * during restore.
	 */
	byte getType();

	ByteBuffer getDataBuffer();

	MD5Value getBackupChecksum();

	MD5Value getSourceStrongChecksum();

	long getBlockNumber();

}
