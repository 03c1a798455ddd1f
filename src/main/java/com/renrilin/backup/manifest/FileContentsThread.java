package com.renrilin.backup.manifest;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates counting file contents in a manifest, provides a callback and a thread for a
 * response
 *
 * @see FileContentsThread#isProcessing(BackupQueryData)
 *
 */
public abstract class FileContentsThread extends Thread implements FileContents.ProgressCallback {
	private static final Logger log = LoggerFactory.getLogger(FileContentsThread.class);

	// Quick check to keep from spawning multiple threads per request or close.
	private static final Map<String, FileContentsThread> fileContentThreads =
		Collections.synchronizedMap(new HashMap<String, FileContentsThread>());

	private final BackupQueryData backupQueryData;

	private final long interval;

	/**
	 * Not volatile: it is written from other threads, so the worker may see the change late.
	 */
	private boolean stop = false;

	private long lastProgress = System.currentTimeMillis();

	/**
	 * Create this thread
	 *
	 * @param backupQueryData
	 */
	public FileContentsThread(BackupQueryData backupQueryData) {
		// Defaults to sending progress at most about every 500 ms.
		this(backupQueryData, 500);
	}

	/**
	 * Create this thread with update interval
	 *
	 * @param backupQueryData
	 * @param interval update interval in millis
	 */
	public FileContentsThread(BackupQueryData backupQueryData, long interval) {
		super(getName(backupQueryData));

		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);

		this.backupQueryData = backupQueryData;
		this.interval = interval;
	}

	/**
	 * Send the result
	 */
	protected abstract void sendResults(FileContents fc);

	/**
	 * Do the work to count FileContents. Thread will call back to determine if worker should stop.
	 *
	 * @return FileContents counted
	 * @throws IOException
	 */
	protected abstract FileContents countFileContents() throws IOException;

	/**
	 * Make it easy to count files and keep time down by sending results periodically
	 *
	 * @param fileContents
	 * @return true if not interrupted
	 */
	@Override
	public boolean updateProgress(FileContents fileContents) {
		if (stop) {
			// process interrupted, tell caller to stop processing
			return false;
		}

		long now = System.currentTimeMillis();
		long duration = now - lastProgress;
		// Throttles intermediate results to at most one per interval; the final result is sent
		// from run.
		if (duration > interval) {
			log.info("Progress GetFileContents for " + getName() + " - " + fileContents);
			sendResults(fileContents);
			lastProgress = now;
		}
		return true;
	}

	/**
	 * Do the work
	 */
	@Override
	public void run() {
		log.info("Start GetFileContents for " + getName());

		// Placeholder so a failure can still report a done result; on success it is replaced by
		// the counted result.
		FileContents contents = new FileContents(backupQueryData.getFileId());

		try {
			contents = countFileContents();
		} catch (Throwable e) {
			contents.setDone(true);
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("IOException getting file contents - backupQueryData=" + backupQueryData, e);
		} finally {
			// The map entry is removed before the final send, so isProcessing no longer reports
			// this request while the last results go out.
			fileContentThreads.remove(getName());

			// A stopped thread sends no final results, only the progress already sent.
			if (!stop) {
				sendResults(contents);
			}

			log.info("Finished GetFileContents for " + getName() + " - " + contents);
		}
	}

	/**
	 * Start this thread safely
	 */
	@Override
	public synchronized void start() {
		// The entry is registered before the thread starts, so isProcessing sees it immediately.
		fileContentThreads.put(getName(), this);
		super.start();
	}

	/**
	 * Unique name for each
	 *
	 * @param backupQueryData
	 * @return
	 */
	private static String getName(BackupQueryData backupQueryData) {
		return "FCT-" + backupQueryData.getBackupId() + "-" + backupQueryData.getFileId();
	}

	/**
	 * Check if a thread is already processing this request. If it is not processing yet, but an
	 * interrupt was requested no need to process (and return true,) otherwise return false;
	 * 
	 * <br/>
	 * <br/>
	 * Important Note: UI is going to tell if an interrupt was requested. This is just a case where
	 * the interrupt request sneaked in between what would have been submitted.
	 *
	 * @param backupQueryData
	 * @return true if we're done.
	 */
	public static boolean isProcessing(BackupQueryData backupQueryData) {
		String id = getName(backupQueryData);
		FileContentsThread thread = fileContentThreads.get(id);
		// An interrupt with no running thread also returns true, so a late-arriving request is not
		// started.
		if (thread != null) {
			if (backupQueryData.isInterrupt()) {
				thread.stop = true;
				log.info("Interrupt GetFileContents for " + id);
			}
			return true;
		} else if (backupQueryData.isInterrupt()) {
			return true;
		}
		return false;
	}

	/**
	 * Close all threads
	 */
	public static void close() {
		// Iterating a synchronizedMap view requires holding the map's lock. close only flags
		// threads to stop and does not wait for them or clear the map.
		synchronized (fileContentThreads) {
			for (FileContentsThread thread : fileContentThreads.values()) {
				thread.stop = true;
			}
		}
	}
}
