/*
 * Converts between protobuf PlanEvent structures and event objects. It maps the fields every plan
 * event shares, then calls abstract hooks so a subclass can add its own fields. fromProtoStruct
 * fills a fresh builder from getBuilder, runs buildFromProtoStruct, then calls build.
 * toProtoStruct fills a proto builder, then runs buildToProtoStruct.
 */
package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.core.BuilderException;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;

public abstract class PlanEventAdapter<B extends PlanEvent.Builder<B, PE>, PE extends IPlanEvent> {

    public final PE fromProtoStruct(PlanEventStructure.PlanEvent event, Long receivedFromGuid) throws BuilderException, InvalidProtocolBufferException {
        B builder = getBuilder();
        builder.planUid(event.getPlanUid());
        builder.eventUid(event.getEventUid());
        // Maps the enum by constant name, so both enums need the same names. valueOf throws
        // IllegalArgumentException for a name that has no match.
        builder.eventType(PlanEventType.valueOf(event.getEventType().name()));
        builder.userUid(event.getCreatorUid());
        builder.deviceGuid(event.getSourceGuid());
        // The proto timestamp is read as epoch milliseconds.
        builder.eventTs(new Date(event.getTimestamp()));
        builder.receivedFromDeviceGuid(receivedFromGuid);
        if (event.hasEncryptionCipherCode()) {
            try {
                // The proto value is cut down to a byte before the lookup. Any failure in fromCode
                // is rethrown as BuilderException.
                builder.encryptionCipherCode(BackupCiphers.CipherCode.fromCode((byte) event.getEncryptionCipherCode()));
            } catch (Exception e) {
                throw new BuilderException("Invalid cipher code", e);
            }
        } else {
            // A proto without a cipher code gets the default code, so the event's cipher code is
            // not left null.
            builder.encryptionCipherCode(BackupCiphers.getUnspecifiedV2EngineDefaultCipherCode());
        }
        buildFromProtoStruct(builder, event);
        return builder.build();
    }

    protected abstract B getBuilder();

    protected abstract void buildFromProtoStruct(B builder, PlanEventStructure.PlanEvent event) throws BuilderException, InvalidProtocolBufferException;

    public final PlanEventStructure.PlanEvent toProtoStruct(PE event) {
        PlanEventStructure.PlanEvent.Builder builder = PlanEventStructure.PlanEvent.newBuilder();
        // Writes the long from the deprecated getUid.
        builder.setEventUid(event.getUid());
        builder.setPlanUid(event.getPlanUid());
        builder.setCreatorUid(event.getCreatorUid());
        builder.setSourceGuid(event.getDeviceGuid());
        // Throws NullPointerException if the event has no event time.
        builder.setTimestamp(event.getEventTS().getTime());
        builder.setEventType(PlanEventStructure.PlanEventType.valueOf(event.getEventType().name()));
        if (event.getEncryptionCipherCode() != null) {
            // A null cipher code leaves the proto field unset. Reading that proto back then gives
            // the default code, not null.
            builder.setEncryptionCipherCode(event.getEncryptionCipherCode().getCode());
        }
        buildToProtoStruct(builder, event);
        return builder.build();
    }

    protected abstract void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent event);

}
