/*
 * Rule the factory gives to symlink entries; compression and block sizes follow the default rule,
 * while restore goes through SymlinkRestoreStrategy, which outside Windows recreates the link from
 * the target path stored as the file's content.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

public class SymlinkBackupRule extends DefaultBackupRule {

	@Override
	public short getRuleId() {
		return ID.SYMLINK_ID;
	}

	@Override
	public RestoreStrategy getRestoreStrategy(Control control, IRestoreTool restoreTool, FileVersion fileVersion,
	        File outputFile, RestoreJob job) {
		return new SymlinkRestoreStrategy(control, restoreTool, fileVersion, outputFile, job);
	}
}
