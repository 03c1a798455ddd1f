/*
 * Identifies which batch an event joins: two keys are equal when their event types are the same
 * and their extra values are equal, with null matching only null, and hashCode mixes the same two
 * fields so keys can index a HashMap.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEventType;

class DetectionEventBatchKey {

	private final DetectionEventType eventType;
	private final Object otherInfo;
	
	/**
	 * Static counter shared by every key; uniqueOnType takes the next value, so each call yields a
	 * key equal to no earlier one and gives that event a batch of its own.
	 */
	private static long uniqueId = 0;

	public static DetectionEventBatchKey uniqueOnType(DetectionEventType detectionEventType) {
		return batchOnTypeAndOther(detectionEventType, getNextUniqueId());
	}
	
	/**
	 * Same key as batchOnTypeAndOther with a null extra value, so all events of the type land in
	 * one batch.
	 */
	public static DetectionEventBatchKey batchOnType(DetectionEventType detectionEventType) {
		return new DetectionEventBatchKey(detectionEventType, null);
	}

	public static DetectionEventBatchKey batchOnTypeAndOther(DetectionEventType detectionEventType, Object otherInfo) {
		return new DetectionEventBatchKey(detectionEventType, otherInfo);
	}

	private DetectionEventBatchKey(DetectionEventType eventType, Object otherInfo) {
		this.eventType = eventType;
		this.otherInfo = otherInfo;
	}
	
	private static long getNextUniqueId() { 
		return uniqueId++;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
		result = prime * result + ((otherInfo == null) ? 0 : otherInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DetectionEventBatchKey other = (DetectionEventBatchKey) obj;
		if (eventType != other.eventType)
			return false;
		if (otherInfo == null) {
			if (other.otherInfo != null)
				return false;
		} else if (!otherInfo.equals(other.otherInfo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DetectionEventBatchKey [eventType=" + eventType + ", otherInfo=" + otherInfo + "]";
	}
	
}
