/*
 * Immutable batching rule for one detection event type: the key that decides which events share a
 * batch, the size limit at which the batch counts as full, and whether the built plan event needs
 * an external payload. Instances come only from the three static factories, each of which fixes
 * one combination of limit and payload flag.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEventType;

class DetectionEventBatchConfig {
	
	private final DetectionEventBatchKey batchKey;
	private final DetectionEventType detectionEventType;
	/**
	 * Limit in estimated compressed characters, not a count of events; a batch is full once its
	 * estimate reaches this value.
	 */
	private final int maxSize;
	private final boolean requiresExternalPayload;
	
	/**
	 * A limit of 1 is reached by the first event whose JSON has at least 3 characters, since 3 ×
	 * 0.40 = 1.2.
	 */
	static DetectionEventBatchConfig singleEventWithoutExternalPayload(DetectionEventBatchKey key, DetectionEventType detectionEventType) { 
		return new DetectionEventBatchConfig(key, detectionEventType, 1, false);
	}
	
	static DetectionEventBatchConfig singleEventWithExternalPayload(DetectionEventBatchKey key, DetectionEventType detectionEventType) { 
		return new DetectionEventBatchConfig(key, detectionEventType, 1, true);
	}
	
	static DetectionEventBatchConfig multiEventWithExternalPayload(DetectionEventBatchKey key, DetectionEventType detectionEventType, int maxSize) {
		return new DetectionEventBatchConfig(key, detectionEventType, maxSize, true);
	}
	
	private DetectionEventBatchConfig(DetectionEventBatchKey key, DetectionEventType detectionEventType, int maxSize, boolean requiresExistingPayload) {
		this.batchKey = key;
		this.detectionEventType = detectionEventType;
		this.maxSize = maxSize;
		this.requiresExternalPayload = requiresExistingPayload;
	}
	
	DetectionEventBatchKey getBatchKey() {
		return this.batchKey;
	}
	
	DetectionEventType getDetectionEventType() {
		return this.detectionEventType;
	}
	
	int getMaxSize() { 
		return this.maxSize;
	}
	
	boolean getRequiresExternalPayload() { 
		return this.requiresExternalPayload;
	}

	@Override
	public String toString() {
		return "DetectionEventBatchConfig [batchKey=" + batchKey + ", detectionEventType=" + detectionEventType
				+ ", maxSize=" + maxSize + ", requiresExistingPayload=" + requiresExternalPayload + "]";
	}
	
}
