/*
 * Groups incoming detection events into per-key batches and turns each batch into one plan event.
 * add picks a batch rule from the event type, finds or creates the batch for that rule's key,
 * appends the event, and consumes the batch at once if it is now full. Consuming merges the batch
 * into one detection event, builds a plan event through the factory, hands it to the plan event
 * manager, deletes the raw files and records success or failure in the stats; the batch is cleared
 * either way. flushBatches consumes every batch whether full or not, and the map is only touched
 * from the synchronized public methods.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventProcessingStats;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DeviceDetectionEvent;
import com.renrilin.detect.PersonalCloudDetectionEvent;
import com.renrilin.detect.PlanDetectionEventFactory;
import com.renrilin.detect.RestoreFileDetectionEvent;
import com.renrilin.detect.RuleMatchDetectionEvent;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.utils.Pair;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlanDetectionEventBatcher {

	private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventBatcher.class);

	private final IPlanEventManager planEventManager;
	private final PlanDetectionEventFactory eventBuilder;
	/**
	 * Compared with the estimated compressed size: 500 × 1024 = 512,000, which is reached once the
	 * JSON lengths total 1,280,000 characters.
	 */
	public static final int maxExternalPayloadSize = 500 * 1024;

	/**
	 * A consumed batch stays in the map, empty, until clearBatches or flushBatches removes it.
	 */
	private final HashMap<DetectionEventBatchKey, PlanDetectionEventBatch> batches;

	public PlanDetectionEventBatcher(IPlanEventManager planEventManager, PlanDetectionEventFactory eventBuilder) {
		Preconditions.checkNotNull(planEventManager);
		Preconditions.checkNotNull(eventBuilder);

		this.batches = new HashMap<DetectionEventBatchKey, PlanDetectionEventBatch>();
		this.planEventManager = planEventManager;
		this.eventBuilder = eventBuilder;
	}

	/**
	 * Returns the plan event and merged detection event when this add fills the batch, and null
	 * while the batch is still filling or when building the plan event fails.
	 */
	public synchronized Pair<IPlanEvent, DetectionEvent> add(DetectionEvent event, File rawFile, DetectionEventProcessingStats stats) {
		DetectionEventBatchConfig batchConfig = getBatchConfig(event);
		PlanDetectionEventBatch batch = batches.get(batchConfig.getBatchKey());
		if (batch == null) {
			batch = new PlanDetectionEventBatch(batchConfig);
			batches.put(batchConfig.getBatchKey(), batch);
		}

		batch.add(new DetectionEventBatchEntry(event, rawFile));
		if (batch.isFull()) {
			return consumeBatch(batch, stats);
		} else {
			return null;
		}
	}

	/**
	 * Empty batches and failed builds add null entries, so the list has one element per batch
	 * rather than one per produced event.
	 */
	public synchronized List<Pair<IPlanEvent, DetectionEvent>> flushBatches(DetectionEventProcessingStats stats) {
		List<Pair<IPlanEvent, DetectionEvent>> events = new ArrayList<Pair<IPlanEvent, DetectionEvent>>();

		for (PlanDetectionEventBatch batch : batches.values()) {
			events.add(consumeBatch(batch, stats));
		}

		clearBatches();
		return events;
	}
	
	public synchronized void clearBatches() {
		batches.clear();
	}

	private Pair<IPlanEvent, DetectionEvent> consumeBatch(PlanDetectionEventBatch batch, DetectionEventProcessingStats stats) {
		if (batch.isEmpty()) {
			log.debug("Batch is empty");
			return null;
		}
		
		// The finally block clears the batch even when building or publishing throws, so those
		// events are dropped rather than kept for a later attempt.
		try {
			DetectionEvent detectionEvent = batch.createFinalDetectionEvent();
			PlanEventPayloadWrapper planDetectionEvent = eventBuilder.build(detectionEvent, batch.requiresExternalPayload());
			if (planDetectionEvent != null) {
				planEventManager.addEvents(PlanUid.of(planDetectionEvent.getEvent().getPlanUid()), planDetectionEvent);
				// Raw files are deleted only after the plan event has been handed to the manager.
				deleteRawFiles(batch);
				stats.onProcessingSucceeded();
				return Pair.of(planDetectionEvent.getEvent(), detectionEvent);
			} else {
				stats.onProcessingFailed();
				return null;
			}
		} finally {
			batch.clear();
		}
	}

	private void deleteRawFiles(PlanDetectionEventBatch batch) {
		List<DetectionEventBatchEntry> rawFiles = batch.getEntries();
		for (DetectionEventBatchEntry entry : rawFiles) {
			File rawFile = entry.getRawFile();
			if ((rawFile != null) && rawFile.isFile()) {
				rawFile.delete();
			}
		}
	}

	/**
	 * The event type decides the key and the rule; each case that reads an extra key value casts
	 * the event to the subclass carrying it, so an event of that type must be that subclass.
	 */
	private DetectionEventBatchConfig getBatchConfig(DetectionEvent event) {
		DetectionEventType eventType = event.getEventType();
		switch (eventType) {
		case FILE_OPENED: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnType(eventType);
			return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
		}
		case RULE_MATCH: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((RuleMatchDetectionEvent) event).getRuleName());
			return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
		}
		case DEVICE_SCAN_RESULT: {
			// Scan results and restore jobs get a fresh key every time, and with a limit of 1 each
			// batch is full after one event whose JSON has at least 3 characters.
			DetectionEventBatchKey key = DetectionEventBatchKey.uniqueOnType(eventType);
			return DetectionEventBatchConfig.singleEventWithExternalPayload(key, eventType);
		}
		case DEVICE_APPEARED: {
			// Appear and disappear events share one batch per device, but the limit of 1 normally
			// closes that batch after its first event.
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent) event).getDevice());
			return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);
		}
		case DEVICE_DISAPPEARED: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent) event).getDevice());
			return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);
		}
		case DEVICE_FILE_ACTIVITY: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent) event).getDevice());
			return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
		}
		case RESTORE_JOB: {
			DetectionEventBatchKey key = DetectionEventBatchKey.uniqueOnType(eventType);
			return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);
		}
		case RESTORE_FILE: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((RestoreFileDetectionEvent) event).getRestoreId());
			return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
		}
		case PERSONAL_CLOUD_SCAN_RESULT: {
			DetectionEventBatchKey key = DetectionEventBatchKey.uniqueOnType(eventType);
			return DetectionEventBatchConfig.singleEventWithExternalPayload(key, eventType);
		}
		case PERSONAL_CLOUD_FILE_ACTIVITY: {
			DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((PersonalCloudDetectionEvent) event).getCloudStorageProvider());
			return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
		}
		default:
			log.warn("Unknown DetectionEventType={}", eventType);
			return null;
		}
	}

}
