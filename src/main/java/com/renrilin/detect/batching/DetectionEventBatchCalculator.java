/*
 * Estimates the compressed size of a payload by scaling its raw size by a fixed 0.40 factor, so
 * 1,000 characters give 400.
 */
package com.renrilin.detect.batching;

public class DetectionEventBatchCalculator {
	
	private static final float estimatedCompressionFactor = 0.40f;

	public static float getEstimatedCompressedSize(int payloadSize) {
		float estimatedCompressedPayloadSize = payloadSize * estimatedCompressionFactor;
		return estimatedCompressedPayloadSize;
	}

}
