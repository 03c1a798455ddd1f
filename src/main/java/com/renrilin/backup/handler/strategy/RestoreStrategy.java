/*
 * Restores one file version by writing into a uniquely named temp file next to the target and then
 * moving it into place. The call order is: init creates the temp file and opens a handle for file,
 * symlink and resource versions; the caller writes through getFileChannel; finishRestore closes
 * the handle, optionally checks the MD5, and moves the data to the output path, setting an
 * existing file aside first; close must follow any successful init to release the handle and
 * delete leftovers. Subclasses change how existence is tested and how the temp file becomes the
 * output.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreStrategy {

	private static final Logger log = LoggerFactory.getLogger(RestoreStrategy.class);

	private static final String RESTORE_TMP = ".cprestoretmp";
	private static final String ORIGINAL = "original";
	private static final String RESTORE = "restore.";
	private static final String FAILED = "restore.failed-checksum.";

	private final Control control;
	private final IRestoreTool<MD5Value> restoreTool;
	private final FileVersion fileVersion;
	private File outputFile;
	private File tmpFile;
	private FileHandle fileHandle;
	private final RestoreJob restoreJob;

	public RestoreStrategy(Control control, IRestoreTool<MD5Value> restoreTool, FileVersion fileVersion,
			File outputFile, RestoreJob job) {
		this.control = control;
		this.restoreTool = restoreTool;
		this.fileVersion = fileVersion;
		this.outputFile = outputFile;
		this.restoreJob = job;
	}

	protected final Control getControl() {
		return this.control;
	}

	/**
	 * A bare file name with no parent puts the temp file in the JVM temp directory; the unique id
	 * keeps concurrent restores from sharing a temp name.
	 */
	private File getTempFile(File outputFile) {
		File parent = outputFile.getParentFile();
		String dir;
		if (parent != null) {
			dir = parent.getAbsolutePath();
		} else {
			dir = SystemProperties.getOptional("java.io.tmpdir");
		}
		return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
	}

	/**
	 * Make sure to call close() if init() is successful
	 */
	public void init() throws IOException {
		// Other versions, such as directories, get no temp file or handle, so getFileChannel may
		// only be used for these three kinds.
		if (fileVersion.isFile() || fileVersion.isSymlink() || fileVersion.isResourceFile()) {
			tmpFile = getTempFile(outputFile);
			setFileHandle(tmpFile);
		}
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	private final void setFileHandle(File file) throws IOException {
		this.fileHandle = FileHandle.getFileHandle(file, true);
	}

	public File getOutputFile() {
		return outputFile;
	}

	public FileChannel getFileChannel() {
		return fileHandle.getFileChannel();
	}

	public synchronized void finishRestore(RestoreResult result, MetadataItem item) {
		// The handle is closed first so the temp file is no longer held open while it is checked
		// and moved.
		FileHandle.close(fileHandle);
		if (tmpFile != null && tmpFile.exists()) {
			try {
				boolean valid = validate(tmpFile);
				// A failed checksum does not stop the restore: the data still lands, under the
				// output name prefixed with FAILED, and the result records the problem.
				if (!valid) {
					result.setProblemChecksumFailed();
					outputFile = new File(FileUtility.prepend(outputFile, FAILED));
					log.debug("Checksum invalid!  Restoring to different file name - outputFile={}", outputFile);
				}
				boolean newFile = false;
				if (!outputFileExists(outputFile)) {
					try {
						replace(tmpFile, outputFile);
					} catch (IOException e) {
						// A resource file that cannot be replaced is skipped with no fallback
						// name; a regular file goes on to the "restore."-prefixed name below.
						if (this.fileVersion.isResourceFile()) {
							log.warn("Failed to restore resource file={}, skipping. e={}", outputFile, e.toString());
						} else {
							log.warn("Exception restoring file={}, e={}", outputFile, e.toString(), e);
							newFile = true;
						}
					}
				} else {
					// The existing file is renamed aside to original1., original2. and so on;
					// after a successful replace that copy is deleted only when the job
					// overwrites, and on failure it is renamed back.
					File nextName = getNextName(outputFile);
					if (outputFile.renameTo(nextName)) {
						try {
							replace(tmpFile, outputFile);
							if (this.restoreJob.isOverwrite()) {
								nextName.delete();
							}
						} catch (IOException e) {
							log.warn("Failed to replace {} with {}", outputFile, tmpFile);
							nextName.renameTo(outputFile);
							newFile = true;
						}
					} else {
						log.warn("Failed to rename output file! - outputFile={}", outputFile);
						newFile = true;
					}
				}
				// The fallback writes under the "restore." prefix and reports the actual path; an
				// IOException here reaches the outer catch, which marks the problem unknown.
				if (newFile) {
					outputFile = getNewFile(outputFile);
					replace(tmpFile, outputFile);
					result.setActualOutputPath(outputFile.getAbsolutePath());
					result.setProblemUnableToReplaceOriginal();
				}
			} catch (Exception e) {
				log.warn("Exception restoring file={}, e={}", outputFile, e.toString(), e);
				result.setProblemUnknown();
			}
		}
	}

	public void close() {
		FileHandle.close(fileHandle);
		// After finishRestore has moved the temp file, only the handle close and the null reset
		// remain here; otherwise the leftover temp file is deleted.
		if (tmpFile != null && tmpFile.exists()) {
			try {
				tmpFile.delete();
			} catch (Exception e) {
				DebugException d = new DebugException("Exception deleting tmpFile=" + tmpFile + e, e);
				log.warn(d.getMessage(), d);
			}
		}
		this.tmpFile = null;
	}

	protected boolean validate(File tmpFile) throws IOException {
		// When the job does not ask for validation, every restore counts as valid.
		if (this.restoreJob.isValidate()) {
			if (log.isTraceEnabled()) {
				log.trace("Validating outputFile={}, tmpFile={}", outputFile, tmpFile);
			}
			MD5Value versionChecksum = fileVersion.getVersion().getSourceChecksum();
			MD5Value restoreChecksum = null;
			try {
				restoreChecksum = restoreTool.getFileChecksum();
			} catch (CryptoException e) {
				log.warn("Unable to validate checksum.", e);
				return false;
			}
			// A missing stored checksum counts as valid; otherwise any mismatch, including a null
			// computed checksum, fails.
			if (versionChecksum != null && !versionChecksum.equals(restoreChecksum)) {
				log.warn("Restore file FAILED checksum! - fileVersion={}", fileVersion);
				return false;
			}
		}
		return true;
	}

	protected boolean outputFileExists(File outputFile) {
		return outputFile.exists();
	}

	protected void replace(File tmpFile, File outputFile) throws IOException {
		// Resource files are always copied; other files try a rename first and fall back to copy
		// and delete when the rename fails.
		if (!this.fileVersion.isResourceFile()) {
			if (tmpFile.renameTo(outputFile)) {
				return;
			}
			log.trace("Failed to rename file.  Try copy/delete. {}", outputFile);
		}
		FileUtility.copyFile(tmpFile, outputFile);
		tmpFile.delete();
	}

	private File getNextName(File file) {
		File rename = null;
		// Tries original1. through original999.; if every candidate exists, the last one is
		// returned anyway.
		for (int num = 1; num < 1000; num++) {
			rename = fileVersion.getFile(FileUtility.prepend(file, ORIGINAL + num + "."));
			if (!rename.exists()) {
				return rename;
			}
		}
		return rename;
	}

	private File getNewFile(File file) {
		return fileVersion.getFile(FileUtility.prepend(file, RESTORE));
	}

	/**
	 * Reports whether debug logging is enabled for this class's logger.
	 */
	protected static boolean fine() {
		return log.isDebugEnabled();
	}
}
