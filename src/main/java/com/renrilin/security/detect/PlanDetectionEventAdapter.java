/*
 * Converts detection events to and from the protobuf plan event structure. Writing stores the
 * detection fields as a nested PlanDetectionEvent message in the generic event payload bytes,
 * tagged with the PLANDETECTION payload type. Reading parses that nested message back and sets
 * each builder field only when it is present. Absent fields therefore stay null on the builder.
 */
package com.renrilin.security.detect;

import com.renrilin.core.BuilderException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.PlanEventAdapter;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class PlanDetectionEventAdapter extends PlanEventAdapter<PlanDetectionEvent.Builder, IPlanDetectionEvent> {

	@Override
	protected PlanDetectionEvent.Builder getBuilder() {
		return new PlanDetectionEvent.Builder();
	}

	@Override
	protected void buildFromProtoStruct(PlanDetectionEvent.Builder builder, PlanEventStructure.PlanEvent planEvent)
			throws BuilderException, InvalidProtocolBufferException {
		// If the payload bytes are not a valid nested detection message, parseFrom throws
		// InvalidProtocolBufferException, and the method passes it to its caller.
		PlanEventStructure.PlanDetectionEvent detectionEvent = PlanEventStructure.PlanDetectionEvent
				.parseFrom(planEvent.getEventPayload());
		// Each has-check keeps unset fields null instead of the message defaults; for example, an
		// absent externalPayloadNumBytes stays null rather than becoming 0.
		if (detectionEvent.hasEncryptedInternalPayload()) {
			builder.encryptedInternalPayload(detectionEvent.getEncryptedInternalPayload().toByteArray());
		}
		if (detectionEvent.hasUnencryptedInternalPayloadChecksum()) {
			builder.unencryptedInternalPayloadChecksum(new MD5Value(detectionEvent.getUnencryptedInternalPayloadChecksum()
					.toByteArray()));
		}
		if (detectionEvent.hasExternalPayloadId()) {
			builder.externalPayloadId(new FileId(detectionEvent.getExternalPayloadId().toByteArray()));
		}
		if (detectionEvent.hasExternalPayloadNumBytes()) {
			builder.externalPayloadNumBytes(detectionEvent.getExternalPayloadNumBytes());
		}
	}

	@Override
	protected void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent planEvent) {
		builder.setPayloadType(PlanEventStructure.EventPayloadType.PLANDETECTION);
		// The cast requires the passed event to implement IPlanDetectionEvent; any other event
		// type throws ClassCastException here.
		IPlanDetectionEvent detectionEvent = (IPlanDetectionEvent) planEvent;
		builder.setEventPayload(buildDetectionEventPayload(detectionEvent).toByteString());
	}

	private static PlanEventStructure.PlanDetectionEvent buildDetectionEventPayload(IPlanDetectionEvent event) {
		PlanEventStructure.PlanDetectionEvent.Builder b = PlanEventStructure.PlanDetectionEvent.newBuilder();
		byte[] encryptedInternalPayload = event.getEncryptedInternalPayload();
		// Null fields are left unset in the message, so the has-checks on the reading side bring
		// them back as null.
		if (encryptedInternalPayload != null) {
			b.setEncryptedInternalPayload(ByteString.copyFrom(encryptedInternalPayload));
		}
		MD5Value unencryptedInternalPayloadChecksum = event.getUnencryptedInternalPayloadChecksum();
		if (unencryptedInternalPayloadChecksum != null) {
			b.setUnencryptedInternalPayloadChecksum(ByteString.copyFrom(unencryptedInternalPayloadChecksum.array()));
		}
		FileId externalPayloadFileId = event.getExternalPayloadId();
		if (externalPayloadFileId != null) {
			b.setExternalPayloadId(ByteString.copyFrom(externalPayloadFileId.array()));
		}
		Long externalPayloadNumBytes = event.getExternalPayloadNumBytes();
		if (externalPayloadNumBytes != null) {
			b.setExternalPayloadNumBytes(externalPayloadNumBytes);
		}
		return b.build();
	}
}
