package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes individual {@link Path}s, converts them to {@link DetectionFile}s, maintains a running list of discovered detection files, and periodically
 * calls the batch handler with a subset of the discovered files in order to prevent a {@link DirectoryScanner} from
 * completely discovering all files before working on them.
 * 
 */
public class DirectoryScannerBatcher {
	private static final Logger log = LoggerFactory.getLogger(DirectoryScannerBatcher.class);

	private final List<DetectionFile> discoveredFiles = new ArrayList<DetectionFile>();
	private final IDirectoryScannerBatchHandler handler;

	private final int batchTestModulo;
	private final int maxBatchSize;

	private int currentBatchSize;

	/**
	 * @param batchTestModulo
	 *            The number of entries past which we force a recalculation of the batch size
	 * @param maxBatchSize
	 *            The number of bytes the batch will grow before handler.processBatch() is called
	 */
	public DirectoryScannerBatcher(IDirectoryScannerBatchHandler handler, int batchTestModulo, int maxBatchSize) {
		this.handler = handler;
		this.batchTestModulo = batchTestModulo;
		this.maxBatchSize = maxBatchSize;
	}

	/**
	 * The entry is created before the lock is taken, so file creation does not hold up other
	 * threads.
	 */
	protected void addFile(Path filePath) {
		DetectionFile fileEvent = DetectionFileFactory.createFile(filePath.toString(), FileEventType.SCAN);

		List<DetectionFile> batch = null;

		// Guard discoveredFiles so that it cannot be modified by another thread at the same time.
		synchronized (this.discoveredFiles) {
			this.discoveredFiles.add(fileEvent);

			// Size is re-estimated only every batchTestModulo entries; with a modulo of 100 it
			// runs at 100, 200 and so on. A modulo of zero would throw ArithmeticException.
			if (this.discoveredFiles.size() % this.batchTestModulo == 0) {
				// The estimate covers the whole pending list and replaces the running total,
				// and the float result is narrowed to int by the cast.
				this.currentBatchSize = (int) this.handler.getEstimatedSize(this.discoveredFiles);
			}
			if (this.currentBatchSize >= this.maxBatchSize) {
				// The pending files are copied and cleared while holding the lock, so a file
				// belongs to exactly one batch.
				batch = new ArrayList<DetectionFile>(this.discoveredFiles);
				this.discoveredFiles.clear();
				this.currentBatchSize = 0;
			}
		}

		// The handler is called outside the lock; batch is only set once the max size was reached.
		if (batch != null) {
			log.debug("Directory scanner batch reached. #files={}, handler={}", batch.size(), this.handler);
			this.handler.processBatch(batch); // Send the current DetectionFiles to the handler now that the batch has
												// reached its max size.
		}
	}

	/**
	 * Get any files still in the batcher list and pass them off to the handler.
	 */
	public void flushFinalBatch() {
		List<DetectionFile> batch;

		synchronized (this.discoveredFiles) {
			// This always calls the handler, even with an empty list.
			batch = new ArrayList<DetectionFile>(this.discoveredFiles);
			this.discoveredFiles.clear();
			this.currentBatchSize = 0;
		}

		log.debug("Directory scanner final batch. #files={}, handler={}", batch.size(), this.handler);
		this.handler.processBatch(batch);
	}

}
