/*
 * Builds the two protobuf messages of a security-plan event exchange: a notification that carries
 * plan events and their external payloads for one plan and destination, and an acknowledgement
 * that lists event indexes. Both stamp the plan and destination identifiers as primitives. Events
 * are converted through the injected shared-plan adapter, payloads through
 * SecurityPlanProtoAdapter and indexes through EventIndexProtoAdapter. The factory keeps no state
 * beyond the adapter, so its methods may be called in any order.
 */
package com.renrilin.security.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.EventIndex;
import com.renrilin.plan.planevent.EventIndexProtoAdapter;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.ISharedPlanEventAdapter;

import java.util.Collection;

public class SecurityPlanMessageFactory {

    /**
     * Used only for event conversion; payloads and event indexes go through static adapters
     * instead.
     */
    private final ISharedPlanEventAdapter adapter;

    public SecurityPlanMessageFactory(final ISharedPlanEventAdapter adapter) {

        this.adapter = adapter;
    }

    public SecurityPlanMessages.SecurityPlanEventsNotification buildSecurityPlanEventRequest(final PlanUid planUid, final DestinationGuid destinationGuid, final Collection<IPlanEvent> events, final Collection<PlanEventExternalPayload> eventPayloads) {

        final SecurityPlanMessages.SecurityPlanEventsNotification.Builder builder = SecurityPlanMessages.SecurityPlanEventsNotification.newBuilder();

        // planUid and destinationGuid must be non-null, because asPrimitive() is called on them
        // directly.
        builder.setPlanUid(planUid.asPrimitive());
        builder.setDestinationGuid(destinationGuid.asPrimitive());

        builder.addAllEvent(adapter.toProtoStruct(events));
        // Events and payloads go into two separate repeated fields, so a payload is tied to its
        // event only through the eventUid it carries.
        builder.addAllEventPayload(SecurityPlanProtoAdapter.toProto(eventPayloads));

        return builder.build();
    }

    public SecurityPlanMessages.SecurityPlanEventsAcknowledgement buildSecurityPlanEventResponse(final PlanUid planUid, final DestinationGuid destinationGuid, final Collection<EventIndex> events) {

        final SecurityPlanMessages.SecurityPlanEventsAcknowledgement.Builder builder = SecurityPlanMessages.SecurityPlanEventsAcknowledgement.newBuilder();

        builder.setPlanUid(planUid.asPrimitive());
        builder.setDestinationGuid(destinationGuid.asPrimitive());
        builder.addAllEventIndex(EventIndexProtoAdapter.toProto(events));

        return builder.build();
    }
}
