/*
 * Converts plan events between in-memory objects and protobuf structures by handing each event to
 * one of three specialised adapters: file, notice or detection. Outgoing events are chosen by
 * interface type, and incoming ones by the payload type in the proto. The collection and
 * notification methods loop over the single-event forms and keep the input's iteration order. Only
 * one shared instance exists, reached through `getInstance`.
 */
package com.renrilin.service.plan;

import com.renrilin.core.BuilderException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.protos.shared.planevent.PlanEventMessages;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.security.detect.IPlanDetectionEvent;
import com.renrilin.security.detect.PlanDetectionEventAdapter;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.IPlanFileEvent;
import com.renrilin.shareplan.planevent.IPlanNoticeEvent;
import com.renrilin.shareplan.planevent.ISharedPlanEventAdapter;
import com.renrilin.shareplan.planevent.PlanFileEventAdapter;
import com.renrilin.shareplan.planevent.PlanNoticeEventAdapter;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientPlanEventAdapter implements ISharedPlanEventAdapter
{
    /**
     * Created eagerly when the class loads; the private constructor prevents any other instance.
     */
    private static final ClientPlanEventAdapter instance = new ClientPlanEventAdapter();

    public static ClientPlanEventAdapter getInstance()
    {
        return instance;
    }

    private final PlanFileEventAdapter planFileEventAdapter;
    private final PlanNoticeEventAdapter planNoticeEventAdapter;
    private final PlanDetectionEventAdapter planDetectionEventAdapter;

    /**
     * Each specialised adapter is built once here and reused for every conversion.
     */
    private ClientPlanEventAdapter()
    {
        planFileEventAdapter = new PlanFileEventAdapter();
        planNoticeEventAdapter = new PlanNoticeEventAdapter();
        planDetectionEventAdapter = new PlanDetectionEventAdapter();
    }

    @Override
    public List<PlanEventStructure.PlanEvent> toProtoStruct(final Collection<IPlanEvent> planEvents)
    {
        final List<PlanEventStructure.PlanEvent> protoEvents = new ArrayList<PlanEventStructure.PlanEvent>();
        for (final IPlanEvent planEvent : planEvents)
        {
            protoEvents.add(toProtoStruct(planEvent));
        }
        return protoEvents;
    }

    @Override
    public PlanEventStructure.PlanEvent toProtoStruct(final IPlanEvent planEvent)
    {
        // The checks run in order file, notice, detection, so an object implementing more than one
        // of these interfaces is converted by the first that matches.
        if (planEvent instanceof IPlanFileEvent) return planFileEventAdapter.toProtoStruct((IPlanFileEvent) planEvent);
        if (planEvent instanceof IPlanNoticeEvent) return planNoticeEventAdapter.toProtoStruct((IPlanNoticeEvent) planEvent);
        if (planEvent instanceof IPlanDetectionEvent) return planDetectionEventAdapter.toProtoStruct((IPlanDetectionEvent) planEvent);
        // Any event that matches none of the three interfaces is rejected here rather than
        // skipped.
        throw new DebugRuntimeException("Unknown PlanEvent type", planEvent);
    }

    @Override
    public List<IPlanEvent> fromProtoStruct(final Collection<PlanEventStructure.PlanEvent> protoEvents, final Long receivedFromGuid) throws BuilderException, InvalidProtocolBufferException
    {
        final List<IPlanEvent> planEvents = new ArrayList<IPlanEvent>();
        for (final PlanEventStructure.PlanEvent protoEvent : protoEvents)
        {
            planEvents.add(fromProtoStruct(protoEvent, receivedFromGuid));
        }
        return planEvents;
    }

    @Override
    public IPlanEvent fromProtoStruct(final PlanEventStructure.PlanEvent protoEvent, final Long receivedFromGuid) throws BuilderException, InvalidProtocolBufferException
    {
        // The proto's payload type picks the adapter, and `receivedFromGuid` is passed on
        // unchanged.
        switch (protoEvent.getPayloadType())
        {
            case PLANFILE:
                return planFileEventAdapter.fromProtoStruct(protoEvent, receivedFromGuid);
            case PLANNOTICE:
                return planNoticeEventAdapter.fromProtoStruct(protoEvent, receivedFromGuid);
            case PLANDETECTION:
                return planDetectionEventAdapter.fromProtoStruct(protoEvent, receivedFromGuid);
            default:
                // Payload types other than the three handled ones throw rather than yielding a
                // null event.
                throw new DebugRuntimeException("Unknown PlanEvent type", protoEvent);
        }
    }

    @Override
    public PlanEventMessages.PlanEventNotification toProtoMessage(final IPlanEvent... planEvents)
    {
        final PlanEventMessages.PlanEventNotification.Builder b = PlanEventMessages.PlanEventNotification.newBuilder();
        for (final IPlanEvent planEvent : planEvents)
        {
            b.addEvent(toProtoStruct(planEvent));
        }
        return b.build();
    }
}
