/*
 * Recreates a symbolic link from a temp file whose bytes are the link target in UTF-8. On Windows
 * both hooks fall back to the plain file behaviour; elsewhere existence is checked on the link
 * itself and replace creates the link instead of moving the temp file.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;

public class SymlinkRestoreStrategy extends RestoreStrategy {

	public SymlinkRestoreStrategy(Control control, IRestoreTool<MD5Value> restoreTool, FileVersion fileVersion,
	        File outputFile, RestoreJob restoreJob) {
		super(control, restoreTool, fileVersion, outputFile, restoreJob);
	}

	@Override
	protected boolean outputFileExists(File outputFile) {
		// Outside Windows the check goes through PosixFileCommands.symlinkExists rather than
		// File.exists, which follows links.
		if (SystemProperties.isOs(Os.Windows)) {
			return super.outputFileExists(outputFile);
		}
		return PosixFileCommands.symlinkExists(outputFile);
	}

	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		if (SystemProperties.isOs(Os.Windows)) {
			super.replace(tmpFile, outputFile);
		} else {
			// The temp file is left in place here; close deletes it afterwards.
			byte[] bytes = FileUtility.readBytes(tmpFile.getAbsolutePath());
			String actualFile = Utf8.newString(bytes);
			PosixFileCommands.symlink(actualFile, outputFile.getPath());
		}
	}
}
