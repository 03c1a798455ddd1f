/*
 * Runs a background worker that takes pending event work sets from a PlanEventManager and sends
 * their events to each set's destination in batches. Batches are capped both by event count and by
 * the summed item size of the events in them. doWork runs one pass through execute, then waits on
 * the worker's own monitor for up to fifteen minutes unless wakeup was called since the previous
 * wait; the wakeup flag is read and written only under that monitor. setEventManager must be
 * called before execute runs, which checks it. Events whose plan uid differs from their set's are
 * never sent and are removed from the set after its batches go out.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.shareplan.IPlanFulfillableEvent;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class PlanEventSendWorker extends AWorker {
	
	private static final Logger log = LoggerFactory.getLogger(PlanEventSendWorker.class);

	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	private static final long DEFAULT_DELAY = 15 * 60 * 1000;
    

	@PropertyContainer
	static class Config {
		/**
		 * Both limits are read at the start of each sendEvents call, so a changed value applies
		 * from the next work set onward.
		 */
		@Property(name = "c42.event.max.batch.size", defaultValue = "200", requiresRestart = false)
		@PropertyDescription("The max number of events to send in a batch (single message)")
		public static IntProperty EVENT_MAX_BATCH_SIZE = IntProperty.create();
		@Property(name = "c42.event.max.payload.size", defaultValue = "512000", requiresRestart = false)
		@PropertyDescription("The max event payload to send in a batch (single message)")
		public static LongProperty EVENT_MAX_PAYLOAD_SIZE = LongProperty.create();
	}
	

	private PlanEventManager eventManager;

	/**
	 * If wakeup arrives while execute is running, the flag is already true at the next check, so
	 * the wait is skipped and another pass starts at once.
	 */
	private boolean wakeup;

	public PlanEventSendWorker() {
		super(PlanEventSendWorker.class.getSimpleName());
	}

	void setEventManager(PlanEventManager eventManager) {
		Preconditions.checkNotNull(eventManager);
		this.eventManager = eventManager;
	}

	@Override
	public void wakeup() {
		synchronized (this) {
			wakeup = true;
			log.trace("wakeup()");
			super.wakeup();
		}
	}
	

	@Override
	protected void doWork() throws Throwable {

		try {
			execute();
		} catch (Throwable e) {
			handleException(e);
		}

		synchronized (this) {
			if (!wakeup) {
				long delay = DEFAULT_DELAY;
				
				ThreadUtils.wait(this, delay);
			}
			
			// Reset whether the wait timed out or was cut short, so a single wakeup causes at most
			// one skipped wait.
			wakeup = false;
		}

	}
	

	@VisibleForTesting 
	void execute() {
		
		Preconditions.checkNotNull(eventManager);

		log.debug("Starting work");

		Collection<PlanDestinationEventTodoSet> availableWork = eventManager.getAvailableWork();

		// A failure in one set is logged and the loop moves on. isAvailable is checked again
		// because a set's state may have changed since the collection was fetched.
		for (PlanDestinationEventTodoSet work : availableWork) {

			if (work.isAvailable()) {
				try {
					sendEvents(work);
				} catch (Exception e) {
					log.warn("Exception sending events. {}", work, e);
				}
			} else {
				log.debug("Work is no longer available. {}", work);
			}

		}
		
		log.debug("Work complete");
		
	}
	
	private void sendEvents(PlanDestinationEventTodoSet todoSet) throws Exception {

		IPlanEvent event = null;
		
		int maxBatchSize = Config.EVENT_MAX_BATCH_SIZE.getValue();
		long maxPayloadSizeBytes = Config.EVENT_MAX_PAYLOAD_SIZE.getValue();
		
		List<IPlanEvent> batchOfEvents = new ArrayList<>(maxBatchSize);
		List<PlanEventExternalPayload> batchOfPayloads = new ArrayList<>(maxBatchSize);
		long currentPayloadSizeBytes = 0;
		Collection<EventIndex> badEvents = new LinkedList<>();
		
		// Each call passes the event just returned, starting from null, so the set is walked one
		// event at a time.
		while ((event = todoSet.getNextEvent(event)) != null) {
			
			if (event.getPlanUid() != todoSet.getPlanUid().asPrimitive()) {
				
				badEvents.add(new EventIndex(event));
				continue;
			}
			
			batchOfEvents.add(event);
			
			PlanEventExternalPayload externalPayload = getExternalPayload(todoSet, EventUid.of(event.getUid()));
			if (externalPayload != null) {
				batchOfPayloads.add(externalPayload);
			}
			
			// Only IPlanFulfillableEvent instances add to the size; every other event counts as 0
			// bytes.
			currentPayloadSizeBytes += getPayloadSize(event);
			
			// The check runs after the event is added, so a batch can exceed the size cap by its
			// last item. With the defaults (200, 512000), a batch goes out at the 200th event or
			// once the summed size reaches 512000; a single 600000-byte item is sent alone.
			if (currentPayloadSizeBytes >= maxPayloadSizeBytes || batchOfEvents.size() >= maxBatchSize) {
				
				sendAndTrack(todoSet, batchOfEvents, batchOfPayloads);
				
				batchOfEvents.clear();
				batchOfPayloads.clear();
				currentPayloadSizeBytes = 0;
			}
			
		}
		
		// Sends the remainder that hit neither cap during the loop.
		if (!batchOfEvents.isEmpty()) {
			sendAndTrack(todoSet, batchOfEvents, batchOfPayloads);
		} else {
			log.debug("No events to send for {}", todoSet);
		}

		// Clean out any events not matching the todo set's plan uid
		if (!badEvents.isEmpty()) {
			todoSet.removeEvents(badEvents);
		}
		
	}


	private void sendAndTrack(PlanDestinationEventTodoSet todoSet, List<IPlanEvent> batchOfEvents, 
			List<PlanEventExternalPayload> batchOfPayloads) throws Exception {
		
		// Only a batch the destination reports as sent is tracked as in-flight. The caller clears
		// the batch lists either way.
		boolean sent = todoSet.getDestination().sendEvents(batchOfEvents, batchOfPayloads);
		
		if (sent) {
			log.debug("Sent {} events from {}", batchOfEvents.size(), todoSet);
			todoSet.trackInflightEvents(batchOfEvents);
		} else {
			log.debug("Failed to sent events for {}", todoSet);
		}
		
	}


	private static long getPayloadSize(IPlanEvent event) {
		return (event instanceof IPlanFulfillableEvent) ? ((IPlanFulfillableEvent)event).getItemSizeInBytes() : 0;
	}


	/**
	 * Returns null when the set holds no external payload info for this uid; otherwise it returns
	 * the set's processor output for that info.
	 */
	private PlanEventExternalPayload getExternalPayload(PlanDestinationEventTodoSet todoSet, EventUid eventUid) throws Exception {

		PlanEventExternalPayloadInfo payloadInfo = todoSet.getExternalPayload(eventUid);
		if (payloadInfo != null) {
			return todoSet.getExternalPayloadProcessor().process(payloadInfo);
		}
		
		return null;
	}



	@Override
	protected boolean handleException(Throwable e) {

		log.warn("Exception performing event send work!", e);

		// keep the thread running
		return true;
	}


}
