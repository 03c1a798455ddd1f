package com.renrilin.shareplan.planevent;

import com.renrilin.core.BuilderException;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Converts back-and-forth between PlanEvent protobuf structs and PlanNotice
 * model objects.
 */
public class PlanNoticeEventAdapter extends PlanEventAdapter<PlanNoticeEvent.Builder, IPlanNoticeEvent> {

    // ----------------------------------------------------------------------------------------------------
    // ModelStructureAdapter template methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    protected PlanNoticeEvent.Builder getBuilder() {
        return new PlanNoticeEvent.Builder();
    }

    @Override
    protected void buildFromProtoStruct(PlanNoticeEvent.Builder builder, PlanEventStructure.PlanEvent event) throws BuilderException,
    InvalidProtocolBufferException {

        // build the PlanNoticeEvent
        PlanEventStructure.PlanNoticeEvent e = PlanEventStructure.PlanNoticeEvent.parseFrom(event.getEventPayload());

        // set the PlanNoticeEvent fields
        builder.key(e.getNoticeKey());
        // Proto string getters return "" for unset fields, so a payload without data still passes
        // the null checks.
        builder.data(e.getNoticeData());
    }

    @Override
    protected void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent event) {

        // set the payload type to PLANNOTICE and set the proto plan notice event payload
        builder.setPayloadType(PlanEventStructure.EventPayloadType.PLANNOTICE);
        // The cast assumes the event is an IPlanNoticeEvent; any other type throws
        // ClassCastException.
        builder.setEventPayload(buildNoticeEventPayload((IPlanNoticeEvent) event).toByteString());
    }

    // ----------------------------------------------------------------------------------------------------
    // Adapter functions for the elements of the PlanEvent message
    // ----------------------------------------------------------------------------------------------------

    /**
     * Builds and returns a PlanNoticeEvent.plan_notice_event payload field for a given IPlanNoticeEvent.
     */
    private static PlanEventStructure.PlanNoticeEvent buildNoticeEventPayload(IPlanNoticeEvent event) {
        PlanEventStructure.PlanNoticeEvent.Builder b = PlanEventStructure.PlanNoticeEvent.newBuilder();

        // set fields
        b.setNoticeKey(event.getKey());
        // The protobuf setters reject null; validation guarantees non-null values on built events.
        b.setNoticeData(event.getData());

        return b.build();
    }
}
