/*
 * Factory that builds one PlanEventExternalPayloadProcessor for each plan and destination pair,
 * sharing one spec provider, time provider and id generator across all of them. Each processor
 * gets its own parent-id file, named by FILE_ID_PATH, inside the directory the path function
 * returns for that pair.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.planevent.IPlanEventExternalPayloadProcessor;
import com.renrilin.plan.planevent.IPlanEventExternalPayloadProcessorCreateFunction;
import com.renrilin.plan.planevent.IPlanEventTodoSetPathFunction;
import com.renrilin.shareplan.planevent.PlanEventIdGenerator;
import com.renrilin.shareplan.planevent.coordination.ISharePlanTimeProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;

public class PlanEventExternalPayloadProcessorCreateFunction implements IPlanEventExternalPayloadProcessorCreateFunction {

    /**
     * File name for the parent id set; for example, a path function result of /data/p1 gives
     * /data/p1/fids.
     */
    @VisibleForTesting
    static final String FILE_ID_PATH = "fids";

    private final IPlanEventTodoSetPathFunction pathFunction;
    private final IPlanArchiveSpecProvider specProvider;
    private final ISharePlanTimeProvider spTime;
    private final PlanEventIdGenerator planEventIdGenerator;

    public PlanEventExternalPayloadProcessorCreateFunction(
            IPlanEventTodoSetPathFunction pathFunction,
            IPlanArchiveSpecProvider specProvider,
            ISharePlanTimeProvider spTime,
            PlanEventIdGenerator planEventIdGenerator) {
        super();

        Preconditions.checkNotNull(pathFunction);
        Preconditions.checkNotNull(specProvider);
        Preconditions.checkNotNull(spTime);
        Preconditions.checkNotNull(planEventIdGenerator);

        this.pathFunction = pathFunction;
        this.specProvider = specProvider;
        this.spTime = spTime;
        this.planEventIdGenerator = planEventIdGenerator;
    }

    @Override
    public IPlanEventExternalPayloadProcessor create(PlanUid planUid, DestinationGuid destinationGuid) {
        // Paths.get joins the two parts with the platform separator. The processor's constructor
        // does not load the file, so callers still need to call open.
        String path = pathFunction.getPath(planUid, destinationGuid);
        String fileIdsPath = Paths.get(path, FILE_ID_PATH).toString();

        return new PlanEventExternalPayloadProcessor(
                planUid,
                destinationGuid,
                specProvider,
                spTime,
                planEventIdGenerator,
                fileIdsPath);
    }
}
