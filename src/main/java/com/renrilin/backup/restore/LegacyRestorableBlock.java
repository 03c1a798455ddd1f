/*
 * Adapts a BackupData to the RestorableBlock interface by passing each accessor through to the
 * wrapped object, so a BackupData can be used wherever a RestorableBlock is expected.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public class LegacyRestorableBlock implements RestorableBlock {
	private final BackupData backupData;

	private LegacyRestorableBlock(BackupData wrappedBackupData) {
		this.backupData = wrappedBackupData;
	}

	/**
	 * The constructor is private, so wrap is the only way to build one; it does not check its
	 * argument for null.
	 */
	public static LegacyRestorableBlock wrap(BackupData backupData) {
		return new LegacyRestorableBlock(backupData);
	}

	@Override
	public byte getType() {
		return backupData.getType();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return backupData.getDataBuffer();
	}

	@Override
	public MD5Value getBackupChecksum() {
		return backupData.getBackupChecksum();
	}

	@Override
	public MD5Value getSourceStrongChecksum() {
		return backupData.getSourceStrongChecksum();
	}

	@Override
	public String toString() {
		return "LegacyRestorableBlock [backupData=" + backupData + "]";
	}

	@Override
	public long getBlockNumber() {
		return backupData.getBlockNumber();
	}

}
