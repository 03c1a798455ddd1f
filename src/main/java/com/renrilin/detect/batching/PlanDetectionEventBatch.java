/*
 * Collects detection events that share one batch key and merges them into a single event. Each add
 * serializes the event to JSON and adds the JSON length to a running size, and isFull compares the
 * estimated compressed form of that size with the configured limit. The batcher adds entries,
 * checks isFull, builds the merged event, reads the entries for raw file cleanup, and then clears
 * the batch for reuse.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventJSONAdapter;
import com.renrilin.detect.DetectionFile;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

class PlanDetectionEventBatch {
	
	private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventBatch.class);
	
	private final DetectionEventBatchConfig batchConfig;
	private final List<DetectionEventBatchEntry> detectionEvents;
	/**
	 * Sum of the JSON lengths of added events in characters; clear resets it to zero.
	 */
	private int currentExternalPayloadSize;
	
	PlanDetectionEventBatch(DetectionEventBatchConfig config) {
		this.batchConfig = config;
		this.detectionEvents = new ArrayList<DetectionEventBatchEntry>();
		this.currentExternalPayloadSize = 0;
	}
	
	void clear() {
		this.detectionEvents.clear();	
		currentExternalPayloadSize = 0;
    }
	
	boolean isFull() { 
		return DetectionEventBatchCalculator.getEstimatedCompressedSize(currentExternalPayloadSize) >= batchConfig.getMaxSize();
	}
	
	boolean isEmpty() { 
		return this.detectionEvents.isEmpty();
	}
	
	void add(DetectionEventBatchEntry entry) { 
		// Only the size before this entry is checked, so a single add can push the size well past
		// the limit.
		if(isFull()) {
			throw new DebugRuntimeException("Batch is full! maxSize={}, currentSize={}", batchConfig.getMaxSize(), DetectionEventBatchCalculator.getEstimatedCompressedSize(currentExternalPayloadSize));
		}
		
		// The entry is kept even when JSON conversion fails; it then adds nothing to the size.
		try {
			this.detectionEvents.add(entry);
			String json = DetectionEventJSONAdapter.toJson(entry.getEvent());
			this.currentExternalPayloadSize += json.length();
		} catch(IllegalArgumentException e) {
			log.warn("Failed to convert DetectionEvent to json string", e);
		}
	}
	
	DetectionEvent createFinalDetectionEvent() {
		if (this.detectionEvents.isEmpty()) { 
			return null;
		}
		
		if(this.detectionEvents.size() == 1) {
			return this.detectionEvents.get(0).getEvent();
		} 
		
		// Keeps the event with the greatest timestamp (the first one on ties) and gathers every
		// entry's files in order; the result is that latest event rebuilt with all of those files.
		DetectionEvent latestEvent = null;
		List<DetectionFile> allFiles = new ArrayList<DetectionFile>();
		for(DetectionEventBatchEntry entry : this.detectionEvents) { 
			DetectionEvent event = entry.getEvent();
			if(latestEvent == null || event.getTimestamp() > latestEvent.getTimestamp()) { 
				latestEvent = event;
			}
			List<DetectionFile> files = event.getFiles();
			if(files != null) { 
				allFiles.addAll(files);
			}
		}
		return latestEvent.newEvent(allFiles);
	}
	
	List<DetectionEventBatchEntry> getEntries() { 
		return new ArrayList<DetectionEventBatchEntry>(this.detectionEvents);
	}
	
	boolean requiresExternalPayload() { 
		return this.batchConfig.getRequiresExternalPayload();
	}

	@Override
	public String toString() {
		return "PlanDetectionEventBatch [batchConfig=" + batchConfig + ", currentExternalPayloadSize="
				+ currentExternalPayloadSize + "]";
	}
	
}
