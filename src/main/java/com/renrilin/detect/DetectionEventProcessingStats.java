package com.renrilin.detect;

/**
 * Counts of the batches sent and failed during one processing run.
 */
public class DetectionEventProcessingStats {

	private int succeeded;
	private int failed;

	public void onProcessingSucceeded() {
		succeeded++;
	}

	public void onProcessingFailed() {
		failed++;
	}

	@Override
	public String toString() {
		return "DetectionEventProcessingStats [succeeded=" + succeeded + ", failed=" + failed + "]";
	}
}
