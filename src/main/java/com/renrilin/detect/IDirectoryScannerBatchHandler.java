package com.renrilin.detect;

import java.util.List;

/**
 * Called by DirectoryScannerBatcher; the handler is invoked outside the batcher's lock.
 */
public interface IDirectoryScannerBatchHandler {
	/**
	 * Estimate the size (in bytes) of a list of {@link DetectionFile}s
	 */
	float getEstimatedSize(List<DetectionFile> discoveredFiles);

	/**
	 * Process a batch of {@link DetectionFile}s
	 * 
	 * @param discoveredFiles - {@link DetectionFile}s that have been discovered
	 */
	void processBatch(List<DetectionFile> discoveredFiles);
}
