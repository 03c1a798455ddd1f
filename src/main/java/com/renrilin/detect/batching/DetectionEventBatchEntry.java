/*
 * Pairs a detection event with the raw file it came from, so the batcher can delete that file once
 * the batched event has been handed to the plan event manager; the file may be null, and deletion
 * then skips it.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;

import java.io.File;

class DetectionEventBatchEntry {
	
	private final DetectionEvent event;
	private final File rawFile;
	
	DetectionEventBatchEntry(DetectionEvent detectionEvent, File rawFile) { 
		this.event = detectionEvent;
		this.rawFile = rawFile;
	}
	
	DetectionEvent getEvent() { 
		return this.event;
	}
	
	File getRawFile() { 
		return this.rawFile;
	}

	@Override
	public String toString() {
		return "DetectionEventBatchEntry [event=" + event + ", rawFile=" + rawFile + "]";
	}

}
