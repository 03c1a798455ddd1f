/*
 * Supports copy jobs: validate checks a task before copying and sets an error code on the task
 * before each throw, requiring a readable source and a writable destination directory that it
 * creates if missing, plus a per-job temp directory inside it. The path helpers derive source,
 * temp and destination files, with both derived files keeping the source name. updateJobStats
 * walks a file tree to add its file count and byte total to the job. getNextName picks an unused
 * rename target by adding a time or id suffix.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;

public class FileCopierUtil {
	private static final Logger log = LoggerFactory.getLogger(FileCopierUtil.class);

	public void validate(CopyJob.CopyTask task, CopyJob job) throws Exception {
		log.debug("  Validating " + task + "; copyJobId=" + job.getId());
		File srcFile = getSrcFile(task);
		File tmpDir = getTmpDir(task, job);
		File dstDir = new File(task.getDestination());

		if (!srcFile.exists() || !srcFile.canRead()) {
			task.setError(CopyJob.Error.FILE_NOT_FOUND);
			throw new FileNotFoundException("Unable to copy, could not find source at " + task.getSource());
		}

		// mkdirs' result is not used; the directory's existence is checked again to decide
		// failure.
		if (!dstDir.exists()) {
			FileUtility.mkdirs(dstDir);
			if (!dstDir.exists()) {
				task.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
				throw new Exception("Unable to copy, destination unavailable. " + task.getDestination());
			} else if (log.isTraceEnabled()) {
				log.trace("    Created destination dir at " + dstDir + "; copyJobId=" + job.getId());
			}
		}

		if (!FileUtility.isDirectory(dstDir)) {
			task.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
			throw new Exception("Unable to copy, destination must be a directory. " + task.getDestination());
		}

		if (!dstDir.canWrite()) {
			task.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
			throw new Exception("Unable to copy, could not write to destination. " + task.getDestination());
		}

		// A single-level mkdir is enough here because dstDir has already been shown to exist.
		if (!tmpDir.exists()) {
			FileUtility.mkdir(tmpDir);
			if (!tmpDir.exists())
				throw new Exception("Unable to copy, failed to create temp copy dir. " + tmpDir);
			else if (log.isTraceEnabled())
				log.trace("    Create temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
		}
	}

	public File getSrcFile(CopyJob.CopyTask task) {
		return new File(task.getSource());
	}

	/**
	 * Named FileCopier.TEMP_DIR_PREFIX + "_" + job id, so tasks of one job that share a
	 * destination share the temp dir.
	 */
	public File getTmpDir(CopyJob.CopyTask task, CopyJob job) {
		// one temp dir per job inside the destination
		return new File(task.getDestination(), FileCopier.TEMP_DIR_PREFIX + "_" + job.getId());
	}

	public File getTmpFile(CopyJob.CopyTask task, CopyJob job, File srcFile) {
		return new File(getTmpDir(task, job), srcFile.getName());
	}

	public File getDstFile(CopyJob.CopyTask task, File srcFile) {
		return new File(task.getDestination(), srcFile.getName());
	}

// -------------------------------------------------------------------------
// STUFF
// -------------------------------------------------------------------------

	public void updateJobStats(CopyJob job, File file, boolean verify, boolean skipped, FileCopier copier) throws FileCopier.StoppedException {
		FileCopier.FileCounter counter = new FileCopier.FileCounter();
		calculateFile(file, counter, job, verify, copier);
		job.incrementCompletedNumBytes(counter.bytes);
		job.incrementCompletedNumFiles(counter.files, false, skipped);
	}

	/**
	 * listFiles() returning null marks a leaf, so only leaves add bytes and count; directories add
	 * nothing themselves. An unreadable directory also returns null and is counted as one file
	 * with its length. throttle() runs for every entry visited, and jobCancelled runs after each
	 * child when verify is set.
	 */
	public void calculateFile(File file, FileCopier.FileCounter counter, CopyJob job, boolean verify, FileCopier copier) throws FileCopier.StoppedException {
		copier.throttle();

		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				calculateFile(child, counter, job, verify, copier);
				if (verify)
					copier.jobCancelled(job);
			}
		} else {
			counter.bytes += file.length();
			counter.files++;
		}
	}

	/**
	 * Tries a day suffix, then minute, then millisecond, then a generated id; the id-based name is
	 * returned without checking that it exists.
	 */
	public File getNextName(File file) {
		String datetime = Time.getCurrentTimeString("_yyyyMMdd");
		File rename = new File(FileUtility.inject(file.getPath(), datetime));

		if (rename.exists()) {
			datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmm");
			rename = new File(FileUtility.inject(file.getPath(), datetime));

			if (rename.exists()) {
				datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmmssSSS");
				rename = new File(FileUtility.inject(file.getPath(), datetime));

				if (rename.exists()) {
					datetime = "_" + UniqueId.generateId();
					rename = new File(FileUtility.inject(file.getPath(), datetime));
				}
			}
		}

		return rename;
	}

}
