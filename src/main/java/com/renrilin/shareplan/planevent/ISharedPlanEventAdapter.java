package com.renrilin.shareplan.planevent;

import com.renrilin.core.BuilderException;
import com.renrilin.protos.shared.planevent.PlanEventMessages;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;
import java.util.List;

/**
 * Used to transport plan event changes from one device's database to another.
 * 
 */
public interface ISharedPlanEventAdapter {

    /**
     * Note that this method currently does not encrypt your proto.
     * 
     * @return Ordered List of protos for events
     */
    public List<PlanEventStructure.PlanEvent> toProtoStruct(Collection<IPlanEvent> events);

    /**
     * Note that this method currently does not encrypt your proto.
     * 
     * @return protos for this events
     */
    public PlanEventStructure.PlanEvent toProtoStruct(IPlanEvent event);

    /**
     * Note that this method currently does not encrypt your proto.
     * 
     * @return Ordered List of events for the protos
     * @throws BuilderException
     */
    public List<IPlanEvent> fromProtoStruct(Collection<PlanEventStructure.PlanEvent> protoEvents, Long fromDeviceGuid)
            throws BuilderException, InvalidProtocolBufferException;

    /**
     * Note that this method currently does not encrypt your proto.
     * 
     * @return the event for the proto
     * @throws BuilderException
     */
    public IPlanEvent fromProtoStruct(PlanEventStructure.PlanEvent protoEvent, Long fromDeviceGuid)
            throws BuilderException, InvalidProtocolBufferException;

    /**
     * Builds a Proto-Message from Plan Events
     * 
     * @param planEvents
     *            The Plan Events to construct the Proto-Message From
     * @return A Proto-Message containing all the PlanEvents
     */
    public PlanEventMessages.PlanEventNotification toProtoMessage(IPlanEvent... planEvents);

}
