/*
 * Keeps one PlanDestinationEventTodoSet per destination guid for a single plan and sends work to
 * them. updateDestinations brings the map in line with the current destinations, addEvents passes
 * each event to every set, and getAvailableWork picks the sets that have entries and an available
 * destination. applyAck removes acknowledged events from one set, then deletes only the payload
 * source files that no other set still holds. Each method takes a copy of the map, or one entry,
 * while synchronized on sets and then calls the set outside that lock, so file I/O inside a set
 * does not block other map operations.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Counter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PlanDestinationsMap {

    private static final Logger log = LoggerFactory.getLogger(PlanDestinationsMap.class);

    private final PlanUid planUid;
    private final IPlanDestinationEventTodoSetCreateFunction createFunction;
    private final Map<DestinationGuid, PlanDestinationEventTodoSet> sets = new HashMap<>();
    /**
     * Accumulates acknowledged event counts for debug logging; it is only touched while
     * synchronized on itself in stats.
     */
    private Counter counter = new Counter(1000L, 10);

    public PlanDestinationsMap(PlanUid planUid, IPlanDestinationEventTodoSetCreateFunction createFunction) {
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(createFunction);
        this.planUid = planUid;
        this.createFunction = createFunction;
    }

    void updateDestinations(Set<IRemotePlanDestination> destinations) {
        // Guids in the map but missing from the incoming set are closed with delete=true, which
        // also removes their files. For example, a map of {A,B} and incoming {B,C} removes A,
        // keeps B and creates C.
        Set<DestinationGuid> toRemove =
            Sets.difference(getDestinationGuids(), getIncomingGuids(destinations)).immutableCopy();
        if (!toRemove.isEmpty()) {
            for (DestinationGuid rem : toRemove) {
                removeDestination(rem, true);
            }
        }
        for (IRemotePlanDestination eventDest : destinations) {
            DestinationGuid destGuid = eventDest.getDestinationGuid();
            PlanDestinationEventTodoSet set = null;
            // The check and the put happen under one lock, so concurrent calls create at most one
            // set per guid, and only the caller that created it gets a non-null set to open.
            synchronized (sets) {
                if (!sets.containsKey(destGuid)) {
                    set = createFunction.create(planUid, eventDest);
                    sets.put(destGuid, set);
                }
            }
            if (set != null) {
                // An open failure is only logged, and the set stays in the map.
                try {
                    set.open();
                } catch (IOException e) {
                    log.warn("Exception adding/opening path destination set! {}", set, e);
                }
            }
        }
    }

    private Set<DestinationGuid> getIncomingGuids(Set<IRemotePlanDestination> destinations) {
        Set<DestinationGuid> guids = new HashSet<>(destinations.size());
        for (IRemotePlanDestination dest : destinations) {
            guids.add(dest.getDestinationGuid());
        }
        return guids;
    }

    /**
     * Every set receives the same wrappers and discards events whose plan uid differs from its
     * own. An exception in one set is logged, and the remaining sets still get the events.
     */
    public void addEvents(PlanEventPayloadWrapper... wrappers) {
        List<PlanDestinationEventTodoSet> copy;
        synchronized (sets) {
            copy = new ArrayList<>(sets.values());
        }
        for (PlanDestinationEventTodoSet set : copy) {
            try {
                set.addEvents(wrappers);
            } catch (Exception e) {
                log.warn("Exception adding events! event={}, {}", wrappers, set, e);
            }
        }
    }

    public void recoverInflightEvents(DestinationGuid destinationGuid) {
        PlanDestinationEventTodoSet set;
        synchronized (sets) {
            set = sets.get(destinationGuid);
        }
        if (set != null) {
            try {
                int numRecovered = set.recoverInflightEvents();
                if (numRecovered > 0) {
                    log.info("In-flight events recovered. numRecovered={}, {}", numRecovered, set);
                }
            } catch (IOException e) {
                log.warn("Exception recovering in-flight events! {}", set, e);
            }
        } else {
            log.debug("Attempting to recover in-flight events but destination set not found destinationGuid={}, {}",
                destinationGuid, this);
        }
    }

    public List<PlanDestinationEventTodoSet> getAvailableWork() {
        List<PlanDestinationEventTodoSet> copy;
        synchronized (sets) {
            copy = new ArrayList<>(sets.values());
        }
        List<PlanDestinationEventTodoSet> available = new ArrayList<>();
        for (PlanDestinationEventTodoSet set : copy) {
            if (set.getNumEntries() > 0 && set.getDestination().isAvailable()) {
                available.add(set);
            } else {
                log.debug("PlanDestinationEventTodoSet nothing todo or not available. {}", set);
            }
        }
        return available;
    }

    /**
     * The order matters: removeEvents yields the payloads freed by this destination, pruning drops
     * those other sets still need, and the stats count the number of events in the ack.
     */
    public void applyAck(EventBatchAcknowledgment ack) {
        PlanDestinationEventTodoSet set;
        synchronized (sets) {
            set = sets.get(ack.getDestinationGuid());
        }
        if (set != null) {
            try {
                List<PlanEventExternalPayloadInfo> toRemove = set.removeEvents(ack.getEvents());
                removeSourceFilesIfNotNeeded(ack.getDestinationGuid(), toRemove);
                stats(ack.getDestinationGuid(), set, ack.getEvents().size());
            } catch (IOException e) {
                log.warn("Exception acknowledging batch! ack={}, {}", ack, set, e);
            }
        } else {
            log.warn("Applying EventBatchAcknowledgment but destination set not found! {}, {}", ack, this);
        }
    }

    private void stats(DestinationGuid destGuid, PlanDestinationEventTodoSet set, int num) {

        // applyAck can run on several threads, so the counter update and the log that prints it
        // happen together under the counter's lock.
        synchronized (counter) {
            long now = System.currentTimeMillis();
            counter.add(num, now);
            log.debug("Security plan event ACK. stats: planUid={}, destGuid={}, num={}, #entries={}, #inflight={}, {}",
                planUid, destGuid, num, set.getNumEntries(), set.getNumEntriesInFlight(), counter);
        }
    }

    /**
     * The destination sets don't know about each other, so there is no way to know which external payload sources are
     * still needed by the other sets. So once an entire ACK has been applied, the external payload source files are
     * only candidates for removal, and the other destination sets are asked which of the payloads are still needed.
     */
    private void removeSourceFilesIfNotNeeded(DestinationGuid ackDestGuid, List<PlanEventExternalPayloadInfo> toRemove) {
        // pruneNeededExternalPayload removes entries from toRemove in place. For example, with
        // [p1,p2] and another set still holding a payload file for p2, only p1's source file is
        // deleted. The acknowledging set is skipped because removeEvents has already deleted its
        // payload files.
        List<PlanDestinationEventTodoSet> copy;
        synchronized (sets) {
            copy = new ArrayList<>(sets.values());
        }
        for (PlanDestinationEventTodoSet set : copy) {
            if (set.getDestination().getDestinationGuid().equals(ackDestGuid)) {
                continue;
            }
            set.pruneNeededExternalPayload(toRemove);
        }
        for (PlanEventExternalPayloadInfo payload : toRemove) {
            removeSourceFile(payload);
        }
    }

    /**
     * A null source file is skipped. Any exception is logged and not rethrown, so one failure does
     * not stop the other deletions.
     */
    private void removeSourceFile(PlanEventExternalPayloadInfo payload) {
        try {
            File sourceFile = payload.getSourceFile();
            if (sourceFile != null) {
                sourceFile.delete();
            }
        } catch (Exception e) {
            log.warn("Exception deleting external payload source file for payload={}", payload, e);
        }
    }

    /**
     * Iterates over a copy of the guids because removeDestination changes the map; the delete flag
     * decides whether each set's files are removed too.
     */
    public void close(boolean delete) {
        for (DestinationGuid guid : getDestinationGuids()) {
            removeDestination(guid, delete);
        }
    }

    public int getNumDestinations() {
        return sets.size();
    }

    private Set<DestinationGuid> getDestinationGuids() {
        synchronized (sets) {
            return new HashSet<>(sets.keySet());
        }
    }

    /**
     * The set is taken out under the lock and closed outside it. A concurrent call for the same
     * guid gets null, so each set is closed only once.
     */
    private void removeDestination(DestinationGuid dest, boolean delete) {
        PlanDestinationEventTodoSet set;
        synchronized (sets) {
            set = sets.remove(dest);
        }
        if (set != null) {
            set.close(delete);
        }
    }

    @Override
    public String toString() {
        return "PlanDestinationsMap [planUid=" + planUid + ", sets=" + sets + "]";
    }

}
