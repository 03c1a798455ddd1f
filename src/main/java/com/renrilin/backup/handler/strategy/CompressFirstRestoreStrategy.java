/*
 * Restore strategy whose temp file holds gzip data: its replace writes the decompressed content to
 * the output file instead of renaming or copying the temp file.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;

public class CompressFirstRestoreStrategy extends RestoreStrategy {

	public CompressFirstRestoreStrategy(Control control, IRestoreTool<MD5Value> restoreTool,
	        FileVersion fileVersion, File outputFile, RestoreJob job) {
		super(control, restoreTool, fileVersion, outputFile, job);
	}

	/**
	 * Unlike the base replace there is no rename attempt and no resource-file case; the temp file
	 * stays behind for close to delete.
	 */
	@Override
	protected void replace(File tmpFile, File outputFile) throws IOException {
		FileUtility.gunzip(tmpFile, outputFile, getControl());
	}
}
