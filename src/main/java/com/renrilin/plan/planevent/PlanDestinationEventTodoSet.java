package com.renrilin.plan.planevent;

import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A PlanDestinationTodoSet is created for each Destination that has work to be done associated with a single plan.
 * 
 * This class contains three persisted sets of data:
 * 
 * 1. The todo set: this is where pending events are stored until acknowledged.
 * 
 * 2. The in-flight set: this is where events being shipped are kept until they are acknowledged. Recovering in-flight
 * events moves them back to the todo set so they are sent again.
 * 
 * 3. The external payload processor: this pre-processes any external payloads associated with a IPlanEvent. External
 * payloads are added to an event via a PlanEventPayloadWrapper, which wraps a IPlanEvent and its optional
 * PlanEventExternalPayloadInfo.
 * 
 * Paths below the parent path:
 * 
 * todoDB: {parentPath}/td
 * 
 * inflightDB: {parentPath}/if
 * 
 * external payload path: {parentPath}/ep/{eventUid}
 * 
 */
public class PlanDestinationEventTodoSet {

    private static final Logger log = LoggerFactory.getLogger(PlanDestinationEventTodoSet.class);

    private final PlanUid planUid;
    private final IRemotePlanDestination destination;
    private final IPlanEventTodoSet todoSet;
    private final IPlanEventTodoSet inflightSet;
    private final IPlanEventExternalPayloadProcessor externalPayloadProcessor;
    private final String parentPath;
    private final String externalPayloadPath;

    PlanDestinationEventTodoSet(PlanUid planUid, IRemotePlanDestination destination, String parentPath, IPlanEventTodoSet todoSet,
        IPlanEventTodoSet inflightSet, String externalPayloadPath, IPlanEventExternalPayloadProcessor externalPayloadProcessor) {
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(destination);
        Preconditions.checkNotNull(parentPath);
        Preconditions.checkNotNull(todoSet);
        Preconditions.checkNotNull(inflightSet);
        Preconditions.checkNotNull(externalPayloadPath);
        Preconditions.checkNotNull(externalPayloadProcessor);
        this.planUid = planUid;
        this.destination = destination;
        this.parentPath = parentPath;
        this.todoSet = todoSet;
        this.inflightSet = inflightSet;
        this.externalPayloadPath = externalPayloadPath;
        this.externalPayloadProcessor = externalPayloadProcessor;
        this.externalPayloadProcessor.setPlanDestinationEventTodoSet(this);
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    IPlanEventExternalPayloadProcessor getExternalPayloadProcessor() {
        return externalPayloadProcessor;
    }

    public synchronized void addEvents(PlanEventPayloadWrapper... wrappers) throws Exception {
        for (PlanEventPayloadWrapper wrapper : wrappers) {
            // Events whose plan UID differs from this set's plan are logged and skipped rather
            // than thrown, so a mixed batch still stores every event that does belong here.
            if (wrapper.getEvent().getPlanUid() != planUid.asPrimitive()) {
                log.debug("Ignoring invalid event {}, not for this PlanDestinationTodoSet {}", wrapper.getEvent(), this);
            } else {
                if (wrapper.getInfo().isPresent()) {
                    PlanEventExternalPayloadInfo externalPayload = wrapper.getInfo().get();
                    externalPayloadProcessor.preProcess(externalPayload);
                    storeExternalPayload(externalPayload);
                }
                todoSet.addPlanEvent(wrapper.getEvent());
            }
        }
    }

    /**
     * Removes from the given list every external payload this todo set still holds, so that payloads still needed here
     * are not cleaned up.
     */
    synchronized void pruneNeededExternalPayload(List<PlanEventExternalPayloadInfo> toRemove) {
        Iterator<PlanEventExternalPayloadInfo> iterator = toRemove.iterator();
        while (iterator.hasNext()) {
            PlanEventExternalPayloadInfo info = iterator.next();
            if (containsExternalPayloadInfo(info.getEventUid())) {
                iterator.remove();
            }
        }
    }

    /**
     * IMPORTANT!!! / DANGER!!: If there is call to this method, there MUST be a subsequent call to removeEvents() so
     * that this event and any other inflight events are removed from the in-flight set. If this does not happen, the
     * events will be sent again once the in-flight events are recovered.
     */
    synchronized void trackInflightEvents(Collection<IPlanEvent> events) throws IOException {
        for (IPlanEvent event : events) {
            inflightSet.addPlanEvent(event);
            boolean removed = todoSet.removeEventTodo(event);
            if (!removed) {
                log.debug("Event was already removed when tracking in-flight. event={}, {}", event, this);
                inflightSet.removeEventTodo(event);
            }
        }
    }

    synchronized int recoverInflightEvents() throws IOException {
        int numRecovered = 0;
        IPlanEvent event = null;
        // Passing the previous event walks the set in order; since each event is removed after it
        // is read, the loop ends only once the in-flight set is empty.
        while ((event = inflightSet.getNextEventTodo(event)) != null) {
            numRecovered++;
            todoSet.addPlanEvent(event);
            inflightSet.removeEventTodo(event);
        }
        return numRecovered;
    }

    public IRemotePlanDestination getDestination() {
        return destination;
    }

    boolean isAvailable() {
        return destination.isAvailable();
    }

    int getNumEntries() {
        return todoSet.getNumEntries();
    }

    int getNumEntriesInFlight() {
        return inflightSet.getNumEntries();
    }

    /**
     * Directories are created before the sets and the processor open, since those expect their
     * paths to exist.
     */
    synchronized void open() throws IOException {
        FileUtility.mkdir(new File(parentPath));
        todoSet.open();
        inflightSet.open();
        FileUtility.mkdir(new File(externalPayloadPath));
        externalPayloadProcessor.open();
    }

    /**
     * Everything is closed before anything is deleted, so no open store still points at files
     * being removed. The parent directory is deleted last because it contains the other paths.
     */
    synchronized void close(boolean delete) {
        todoSet.close();
        inflightSet.close();
        externalPayloadProcessor.close();
        if (delete) {
            log.info("Deleting a closed PlanDestinationEventTodoSet. {}", this);
            todoSet.delete();
            inflightSet.delete();
            externalPayloadProcessor.delete();
            FileUtility.deleteAll(new File(externalPayloadPath));
            FileUtility.deleteAll(new File(parentPath));
        }
    }

    /**
     * Get the next IPlanEvent to be sent out. Does not remove it.
     */
    synchronized IPlanEvent getNextEvent(IPlanEvent previous) throws IOException {
        return todoSet.getNextEventTodo(previous);
    }

    /**
     * Called when we receive an acknowledgment of event(s) that were sent. Returns a list of
     * PlanEventExternalPayloadInfo items removed so those source files can be removed if the other sets don't need
     * them.
     */
    synchronized List<PlanEventExternalPayloadInfo> removeEvents(Collection<EventIndex> events) throws IOException {
        List<PlanEventExternalPayloadInfo> payloads = new ArrayList<>(events.size());
        for (EventIndex eventIndex : events) {
            todoSet.removeEventTodo(eventIndex);
            inflightSet.removeEventTodo(eventIndex);
            PlanEventExternalPayloadInfo payload = removeExternalPayload(eventIndex.getEventUid());
            if (payload != null) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    private synchronized void storeExternalPayload(PlanEventExternalPayloadInfo externalPayload) throws IOException {
        String eventPath = getEventPath(externalPayload.getEventUid());
        byte[] bytes = Serializer.serialize(externalPayload);
        FileUtility.writeBytes(eventPath, bytes);
    }

    synchronized PlanEventExternalPayloadInfo getExternalPayload(EventUid eventUid) {
        String eventPath = getEventPath(eventUid);
        try {
            // A missing file is the normal case for events without an external payload, so it
            // returns null without logging.
            if (!new File(eventPath).exists()) {
                return null;
            }
            byte[] bytes = FileUtility.readBytes(eventPath);
            return (PlanEventExternalPayloadInfo) Serializer.unserialize(bytes);
        } catch (FileNotFoundException e) {
            log.debug("File not found getting external payload for eventUid={}", eventUid, e);
            return null;
        } catch (IOException | ClassNotFoundException e) {
            log.warn("Exception getting external payload for eventUid={}", eventUid, e);
            return null;
        }
    }

    private synchronized PlanEventExternalPayloadInfo removeExternalPayload(EventUid eventUid) {
        // The payload is read before its file is deleted so the caller still receives its info,
        // for example its source file. Failures to delete are only logged.
        PlanEventExternalPayloadInfo payload = getExternalPayload(eventUid);
        try {
            String eventPath = getEventPath(eventUid);
            File file = new File(eventPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            log.warn("Exception removing external payload for eventUid={}", eventUid, e);
        }
        return payload;
    }

    /**
     * Only the presence of the payload file is checked; the file is not read or parsed.
     */
    private synchronized boolean containsExternalPayloadInfo(EventUid eventUid) {
        String eventPath = getEventPath(eventUid);
        return new File(eventPath).exists();
    }

    private final String getEventPath(EventUid eventUid) {
        // Example: with externalPayloadPath "p/ep" and an event UID printing as 42, the path is
        // "p/ep/42".
        return externalPayloadPath + '/' + eventUid;
    }

    @Override
    public String toString() {
        return "PlanDestinationEventTodoSet [planUid=" + planUid + ", destination=" + destination + ", todoSet="
            + todoSet + ", inflightSet=" + inflightSet + ", externalPayloadPath=" + externalPayloadPath + "]";
    }

}
