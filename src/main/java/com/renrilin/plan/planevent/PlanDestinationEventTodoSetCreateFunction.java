/*
 * Builds the PlanDestinationEventTodoSet for one plan and destination. It asks the path function
 * for a parent directory and puts the pending-event set in "td", the in-flight set in "if" and the
 * external payload directory in "ep" beneath it. Both event sets share the adapter given to the
 * constructor, while a new payload processor is created on each call. Nothing is opened here, so
 * the caller must call open() on the result, which creates these directories, before using it.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.PlanUid;
import com.renrilin.shareplan.planevent.ISharedPlanEventAdapter;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;

public class PlanDestinationEventTodoSetCreateFunction implements IPlanDestinationEventTodoSetCreateFunction {

    private static final String TODOS_PATH = "td";
    private static final String INFLIGHT_PATH = "if";
    private static final String EXTERNAL_PAYLOAD_PATH = "ep";

    private final ISharedPlanEventAdapter adapter;
    private final IPlanEventTodoSetPathFunction pathFunction;
    private final IPlanEventExternalPayloadProcessorCreateFunction externalProcessorCreateFunction;

    public PlanDestinationEventTodoSetCreateFunction(ISharedPlanEventAdapter adapter, IPlanEventTodoSetPathFunction pathFunction,
        IPlanEventExternalPayloadProcessorCreateFunction externalProcessorCreateFunction) {
        Preconditions.checkNotNull(adapter);
        Preconditions.checkNotNull(pathFunction);
        Preconditions.checkNotNull(externalProcessorCreateFunction);
        this.adapter = adapter;
        this.pathFunction = pathFunction;
        this.externalProcessorCreateFunction = externalProcessorCreateFunction;
    }

    /**
     * Note terminology confusion! The todo set consists of a todo set DIRECTORY. In this case, there are two todo set
     * sets that live in their own directories. The todo sets are td and if.
     */
    @Override
    public PlanDestinationEventTodoSet create(PlanUid planUid, IRemotePlanDestination remotePlanDestination) {
        // The destination guid picks the parent directory here and is passed again to the
        // processor factory below, so both stay tied to the same destination.
        String parentPath = pathFunction.getPath(planUid, remotePlanDestination.getDestinationGuid());
        IPlanEventTodoSet todoSet = new PlanEventTodoSet(Paths.get(parentPath, TODOS_PATH).toString(), adapter);
        IPlanEventTodoSet inflightSet = new PlanEventTodoSet(Paths.get(parentPath, INFLIGHT_PATH).toString(), adapter);
        String externalPayloadPath = Paths.get(parentPath, EXTERNAL_PAYLOAD_PATH).toString();
        IPlanEventExternalPayloadProcessor payloadProcessor =
            externalProcessorCreateFunction.create(planUid, remotePlanDestination.getDestinationGuid());
        // The PlanDestinationEventTodoSet constructor registers itself with this processor through
        // setPlanDestinationEventTodoSet, so each processor created above belongs to exactly this
        // set.
        PlanDestinationEventTodoSet pdSet =
            new PlanDestinationEventTodoSet(planUid, remotePlanDestination, parentPath, todoSet, inflightSet,
                externalPayloadPath, payloadProcessor);
        return pdSet;
    }

}
