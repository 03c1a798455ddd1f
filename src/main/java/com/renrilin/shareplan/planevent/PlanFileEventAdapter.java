/*
 * Translates file events between the generic PlanEvent protobuf message, whose payload holds a
 * serialized PlanFileEvent proto, and the PlanFileEvent model. On read, buildFromProtoStruct
 * parses the payload bytes and fills the builder supplied by getBuilder; on write,
 * buildToProtoStruct tags the payload type as PLANFILE and stores the serialized payload built by
 * buildFileEventPayload.
 */
package com.renrilin.shareplan.planevent;

import com.renrilin.core.BuilderException;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;

/**
 * Converts back-and-forth between PlanEvent protobuf structs and PlanFileEvent
 * model objects.
 */
public class PlanFileEventAdapter extends PlanEventAdapter<PlanFileEvent.Builder, IPlanFileEvent> {

    // ----------------------------------------------------------------------------------------------------
    // ModelStructureAdapter template methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    protected PlanFileEvent.Builder getBuilder() {
        return new PlanFileEvent.Builder();
    }

    @Override
    protected void buildFromProtoStruct(PlanFileEvent.Builder builder, PlanEventStructure.PlanEvent event) throws BuilderException,
    InvalidProtocolBufferException {

        // build the PlanFileEvent
        PlanEventStructure.PlanFileEvent e = PlanEventStructure.PlanFileEvent.parseFrom(event.getEventPayload());

        // set the PlanFileEvent fields
        builder.fileId(FileId.newFileId(e.getFileId().toByteArray()));
        builder.encryptedPath(e.getEncryptedPath().toByteArray());
        // File types map between the proto and model enums by name, so valueOf throws
        // IllegalArgumentException if a name exists in only one of them.
        builder.fileType(FileType.valueOf(e.getFileType().name()));
        builder.numBytes(e.getNumBytes());
        // The proto timestamp is epoch milliseconds and becomes the event's last modification
        // time.
        builder.lastModTs(new Date(e.getTimestamp()));
        builder.version(e.getVersion());
        builder.metadataAvailable(e.getMetadataAvailable());

        // Every event read from a proto is marked published; retry and fulfillment fields are not
        // in the payload, so they keep the builder defaults.
        builder.published(true);
    }

    @Override
    protected void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent event) {

        // set the payload type to PLANFILE and set the proto plan file event payload
        builder.setPayloadType(PlanEventStructure.EventPayloadType.PLANFILE);
        // The event must be an IPlanFileEvent, otherwise the cast throws ClassCastException.
        builder.setEventPayload(buildFileEventPayload((IPlanFileEvent) event).toByteString());
    }

    // ----------------------------------------------------------------------------------------------------
    // Adapter functions for the elements of the PlanEvent message
    // ----------------------------------------------------------------------------------------------------

    /**
     * Builds and returns a PlanFileEvent.plan_file_event payload field for a given IPlanFileEvent.
     */
    private static PlanEventStructure.PlanFileEvent buildFileEventPayload(IPlanFileEvent event) {
        PlanEventStructure.PlanFileEvent.Builder b = PlanEventStructure.PlanFileEvent.newBuilder();

        // set fields
        b.setFileId(ByteString.copyFrom(event.getFileId().array()));
        // copyFrom copies the bytes, so later changes to the event's path array do not alter the
        // built message.
        b.setEncryptedPath(ByteString.copyFrom(event.getEncryptedPath()));
        b.setFileType(CoreStructure.FileType.valueOf(event.getFileType().name()));
        b.setNumBytes(event.getNumBytes());
        // getLastModTs must be non-null; the builder's validate guarantees this for events it
        // built.
        b.setTimestamp(event.getLastModTs().getTime());
        b.setVersion(event.getVersion());
        b.setMetadataAvailable(event.isMetadataAvailable());

        return b.build();
    }
}
