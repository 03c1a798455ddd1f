/*
 * Contract for a backup rule: an id stored with the backup, whether data is compressed, which
 * delta block sizes to use and which strategy restores the file. BackupRuleFactory maps stored ids
 * back to the implementing classes.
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

public interface IBackupRule {

	/**
	 * Ids 0 to 3 belong to the deprecated 128 rules and 4 to 6 to the current ones; each must stay
	 * unique, since the factory rejects two classes sharing an id and stored ids are resolved
	 * through getRuleById.
	 */
	interface ID {

		@Deprecated
		public static final short DEFAULT_128_ID = 0;

		@Deprecated
		public static final short COMPRESS_FIRST_128_ID = 1;

		@Deprecated
		public static final short NO_COMPRESS_128_ID = 2;

		@Deprecated
		public static final short SYMLINK_128_ID = 3;

		public static final short DEFAULT_ID = 4;

		public static final short NO_COMPRESS_ID = 5;

		public static final short SYMLINK_ID = 6;
	}

	short getRuleId();

	boolean isCompressed();

	BlockSizes getBlockSizes(BackupConfig bc, long fileLength);

	RestoreStrategy getRestoreStrategy(Control control, IRestoreTool restoreTool, FileVersion fileVersion,
	        File outputFile, RestoreJob job);
}
