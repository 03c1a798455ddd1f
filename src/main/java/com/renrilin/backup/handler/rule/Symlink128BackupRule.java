/*
 * Legacy symlink rule under SYMLINK_128_ID; it restores through SymlinkRestoreStrategy, which
 * outside Windows reads the link target from the temp file and creates a symlink, and otherwise
 * restores like a plain file.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

@Deprecated
public class Symlink128BackupRule extends Default128BackupRule {

	@Override
	public short getRuleId() {
		return ID.SYMLINK_128_ID;
	}

	@Override
	public RestoreStrategy getRestoreStrategy(Control control, IRestoreTool restoreTool, FileVersion fileVersion,
	        File outputFile, RestoreJob job) {
		return new SymlinkRestoreStrategy(control, restoreTool, fileVersion, outputFile, job);
	}
}
