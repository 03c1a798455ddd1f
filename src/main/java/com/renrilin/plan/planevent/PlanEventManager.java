package com.renrilin.plan.planevent;

import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.transport.FileType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages a bunch sets of events that are to be sent by a plan and delivers the work when requested.
 */
public class PlanEventManager implements IPlanEventManager, IPlanEventMessageHandler
{
    /**
     * One shared comparator instance; it holds no state.
     */
    private static final Logger log = LoggerFactory.getLogger(PlanEventManager.class);
    private static final EventWorkComparator COMPARATOR = new EventWorkComparator();
    private final IPlanDestinationEventTodoSetCreateFunction createFunction;
    private final PlanEventSendWorker worker;
    private final Map<PlanUid, PlanDestinationsMap> planSets = new HashMap<>();

    public PlanEventManager(IPlanDestinationEventTodoSetCreateFunction createFunction)
    {
        this(createFunction, new PlanEventSendWorker());
    }

    /**
     * The worker is started inside the constructor, so it can call back into this manager before
     * the constructor returns; the fields it uses are assigned before start().
     */
    @VisibleForTesting
    PlanEventManager(IPlanDestinationEventTodoSetCreateFunction createFunction, PlanEventSendWorker worker)
    {
        Preconditions.checkNotNull(createFunction);
        Preconditions.checkNotNull(worker);
        this.createFunction = createFunction;
        this.worker = worker;
        this.worker.setEventManager(this);
        worker.start();
    }

    public void wakeupPlanEventSendWorker()
    {
        worker.wakeup();
    }

    /**
     * Stops the worker first so it cannot pick up work from sets being closed. Passes delete=false
     * so stored events are kept, unlike plans dropped by updatePlanDestinations.
     */
    public void tearDown()
    {
        worker.stop();
        Set<PlanUid> planUids = getPlanUids();
        for (PlanUid planUid : planUids)
        {
            removePlanDestinations(planUid, false);
        }
    }

    /**
     * Replace the PlanDestinations for all plans.
     */
    public void updatePlanDestinations(Map<PlanUid, Set<IRemotePlanDestination>> planDestinationsMap)
    {
        // Clear the PlanDestinations for plans that have been removed
        Set<PlanUid> planUids = getPlanUids();
        // immutableCopy because Sets.difference is a live view over planUids; the copy fixes the
        // set before removals start.
        Set<PlanUid> toRemove = Sets.difference(planUids, planDestinationsMap.keySet()).immutableCopy();
        if (!toRemove.isEmpty())
        {
            for (PlanUid planUidToRemove : toRemove)
            {
                removePlanDestinations(planUidToRemove, true);
            }
        }

        // Update PlanDestinations for plans in the incoming update
        for (PlanUid planUid : planDestinationsMap.keySet())
        {
            // Get the plan destinations about the current plan,
            // creating a new map if one does not exist yet.
            PlanDestinationsMap planDestinations;
            // Lookup and insert share one lock so two concurrent updates cannot create two maps
            // for the same plan. updateDestinations runs outside the lock to keep it short.
            synchronized (planSets)
            {
                planDestinations = planSets.get(planUid);
                if (planDestinations == null)
                {
                    planDestinations = new PlanDestinationsMap(planUid, createFunction);
                    planSets.put(planUid, planDestinations);
                }
            }

            Set<IRemotePlanDestination> incoming = planDestinationsMap.get(planUid);
            planDestinations.updateDestinations(incoming);
        }
        // Tickle the worker to run, just in case this update gives it work to do
        worker.wakeup();
    }

    /**
     * Events for a plan with no destinations map are dropped without error. Preconditions run
     * first, so one bad wrapper rejects the whole batch and nothing is added.
     */
    @Override
    public void addEvents(PlanUid planUid, PlanEventPayloadWrapper... wrappers)
    {
        checkEventPreconditions(wrappers);

        // Get the plan destinations about the current plan
        PlanDestinationsMap destinations;
        synchronized (planSets)
        {
            destinations = planSets.get(planUid);
        }
        if (destinations != null)
        {
            // Add the events
            destinations.addEvents(wrappers);
            // Wake up the worker, in case it has work to do
            worker.wakeup();
        }
    }

    /**
     * Wrappers without info are not checked. Each failed check throws IllegalArgumentException
     * with no message.
     */
    private void checkEventPreconditions(PlanEventPayloadWrapper... wrappers)
    {
        for (PlanEventPayloadWrapper wrapper : wrappers)
        {
            if (wrapper.getInfo().isPresent())
            {
                IPlanEvent event = wrapper.getEvent();
                PlanEventExternalPayloadInfo info = wrapper.getInfo().get();

                // Check the matching uid values
                Preconditions.checkArgument(EventUid.of(event.getUid()).equals(info.getEventUid()));
                Preconditions.checkArgument(PlanUid.of(event.getPlanUid()).equals(info.getPlanUid()));

                // Check that the file id matches the event path
                Path eventPath = Paths.get(info.getEventPath());
                FileId fileId = FileId.getFileId(info.getPlanUid(), eventPath);
                Preconditions.checkArgument(fileId.equals(info.getFileId()));

                // Check that the parent file id is correct
                Path parent = eventPath.getParent();
                FileId parentFileId;
                // A path with no parent, such as a single name, belongs directly under the plan
                // root.
                if (parent == null)
                {
                    // Parent file id is the root of the plan
                    parentFileId = FileId.getFileIdRoot(info.getPlanUid());
                }
                else
                {
                    // Parent file is in the same plan as the source
                    parentFileId = FileId.getFileId(info.getPlanUid(), parent);
                }
                Preconditions.checkArgument(parentFileId.equals(info.getParentFileId()));

                // If it's a file, check that the file exists
                if (info.getFileType() == FileType.FILE)
                {
                    // Existence is checked when the event is added; the file can still disappear
                    // before it is sent.
                    Preconditions.checkArgument(info.sourceFileExists());
                }
            }
        }
    }

    public void storageReady(Set<PlanUid> planUids, DestinationGuid destinationGuid)
    {
        // Notify the plan destinations that the storage is ready to go,
        // so that work for the destinationGuid is no longer in flight
        for (PlanUid planUid : planUids)
        {
            // Get the plan destinations, and notify any work sets that have work that it is no longer in-flight
            PlanDestinationsMap destinations;
            synchronized (planSets)
            {
                destinations = planSets.get(planUid);
            }
            if (destinations != null)
            {
                destinations.recoverInflightEvents(destinationGuid);
            }
        }

        // Wake up the worker, in case any of this recovery provides work
        worker.wakeup();
    }

    Collection<PlanDestinationEventTodoSet> getAvailableWork()
    {
        // Lock and grab copy of all plan destinations
        List<PlanDestinationsMap> copy;
        synchronized (planSets)
        {
            copy = new ArrayList<>(planSets.values());
        }

        // The work is kept in a list and sorted with the comparator, so two sets with the same
        // entry count and destination are both kept.
        List<PlanDestinationEventTodoSet> sortedWork = new ArrayList<>();
        for (PlanDestinationsMap planDestinations : copy)
        {
            sortedWork.addAll(planDestinations.getAvailableWork());
        }
        sortedWork.sort(COMPARATOR);
        return sortedWork;
    }

    @Override
    public void onEventBatchAck(EventBatchAcknowledgment ack)
    {
        // Get the plan destinations, and let them handle the ack
        PlanDestinationsMap destinations;
        synchronized (planSets)
        {
            destinations = planSets.get(ack.getPlanUid());
        }
        if (destinations != null)
        {
            destinations.applyAck(ack);
        }
    }

    /**
     * Reads the map size without the lock, so the value can be stale when other threads are
     * changing it.
     */
    public int getNumPlans()
    {
        return planSets.size();
    }

    public int getNumPlanDestinations()
    {
        int numDestinations = 0;
        synchronized (planSets)
        {
            for (PlanDestinationsMap pdMap : planSets.values())
            {
                numDestinations += pdMap.getNumDestinations();
            }
        }
        return numDestinations;
    }

    public int getNumPlanDestinations(PlanUid planUid)
    {
        synchronized (planSets)
        {
            PlanDestinationsMap map = planSets.get(planUid);
            return (map != null) ? map.getNumDestinations() : 0;
        }
    }

    /**
     * Removes under the lock and closes outside it, so closing does not block other callers.
     * delete is passed through to close.
     */
    private void removePlanDestinations(PlanUid planUid, boolean delete)
    {
        PlanDestinationsMap destinations;
        synchronized (planSets)
        {
            destinations = planSets.remove(planUid);
        }
        if (destinations != null)
        {
            destinations.close(delete);
        }
    }

    private Set<PlanUid> getPlanUids()
    {
        Set<PlanUid> planUids;
        synchronized (planSets)
        {
            planUids = new HashSet<>(planSets.keySet());
        }
        return planUids;
    }

    public void log()
    {
        List<PlanDestinationsMap> copy;
        synchronized (planSets)
        {
            copy = new ArrayList<>(planSets.values());
        }
        for (PlanDestinationsMap pdMap : copy)
        {
            log.info("PlanEventManager.{}", pdMap);
        }
    }

    @VisibleForTesting
    /** Compares two todo sets by number of entries, then by destination */
    static class EventWorkComparator implements Comparator<PlanDestinationEventTodoSet>
    {
        @Override
        public int compare(PlanDestinationEventTodoSet o1, PlanDestinationEventTodoSet o2)
        {
            // Compare number of entries
            Integer numEntries1 = o1.getNumEntries();
            Integer numEntries2 = o2.getNumEntries();
            int compare = numEntries1.compareTo(numEntries2);
            if (compare == 0)
            {
                // equal number of work items, compare based on destination
                DestinationGuid dest1 = o1.getDestination().getDestinationGuid();
                DestinationGuid dest2 = o2.getDestination().getDestinationGuid();
                compare = dest1.compareTo(dest2);
            }
            return compare;
        }
    }
}
