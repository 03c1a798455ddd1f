/*
 * Converts plan-event external payloads, and their optional payload block, between domain objects
 * and security-plan protobuf structures in both directions. Each direction has a collection form
 * that maps elements into a new ArrayList in iteration order, a payload form that copies every
 * field, and a block form that the payload form calls only when a block is present. Byte-valued
 * data travels as ByteString copies, and enums travel by constant name or numeric code.
 */
package com.renrilin.security.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventExternalPayloadBlock;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.securityplan.SecurityPlanStructure;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SecurityPlanProtoAdapter {

	/**
	 * An empty collection gives an empty list, and a null collection throws NullPointerException
	 * at the loop.
	 */
	public static List<com.renrilin.protos.shared.securityplan.SecurityPlanStructure.PlanEventExternalPayload> toProto(
			final Collection<PlanEventExternalPayload> pojos) {
		final List<com.renrilin.protos.shared.securityplan.SecurityPlanStructure.PlanEventExternalPayload> list = new ArrayList<com.renrilin.protos.shared.securityplan.SecurityPlanStructure.PlanEventExternalPayload>();

		for (final PlanEventExternalPayload pojo : pojos) {
			list.add(toProto(pojo));
		}

		return list;
	}

	/**
	 * Every field except the payload block is required here, because each getter's result is
	 * dereferenced or copied directly; a missing value makes the conversion fail rather than
	 * leaving the field unset.
	 */
	public static SecurityPlanStructure.PlanEventExternalPayload toProto(final PlanEventExternalPayload pojo) {
		final SecurityPlanStructure.PlanEventExternalPayload.Builder builder = SecurityPlanStructure.PlanEventExternalPayload
				.newBuilder();

		builder.setEventUid(pojo.getEventUid().asPrimitive());
		builder.setFileId(ByteString.copyFrom(pojo.getFileId().array()));
		builder.setParentFileId(ByteString.copyFrom(pojo.getParentFileId().array()));
		builder.setPlanUid(pojo.getPlanUid().asPrimitive());
		builder.setUserUid(pojo.getUserUid());
		builder.setDeviceGuid(pojo.getDeviceGuid().asPrimitive());
		// The enum is matched by constant name, so FileType and CoreStructure.FileType must
		// declare the same names; an unknown name makes valueOf throw IllegalArgumentException.
		builder.setFileType(CoreStructure.FileType.valueOf(pojo.getFileType().name()));
		// The cipher is written as its numeric code, and fromProto casts it back to byte, so only
		// codes that fit in a byte come back unchanged.
		builder.setEncryptedPathType(pojo.getEncryptedPathType().getCode());
		builder.setEncryptedPath(ByteString.copyFrom(pojo.getEncryptedPath()));
		builder.setVersionTimestamp(pojo.getVersionTimestamp());
		builder.setSourceLastMod(pojo.getSourceLastMod());
		builder.setSourceLength(pojo.getSourceLength());
		builder.setSourceChecksumSHA256(ByteString.copyFrom(pojo.getSourceChecksumSHA256().array()));
		builder.setSourceChecksumMD5(ByteString.copyFrom(pojo.getSourceChecksumMD5().array()));

		final PlanEventExternalPayloadBlock block = pojo.getPayloadBlock();

		// A null block leaves the proto field unset, and fromProto detects this with
		// hasPayloadBlock, so the absence of a block survives the round trip.
		if (block != null) {
			builder.setPayloadBlock(toProto(block));
		}

		return builder.build();
	}

	public static List<PlanEventExternalPayload> fromProto(
			final Collection<SecurityPlanStructure.PlanEventExternalPayload> protos) {
		final List<PlanEventExternalPayload> list = new ArrayList<PlanEventExternalPayload>();

		for (final SecurityPlanStructure.PlanEventExternalPayload proto : protos) {
			list.add(fromProto(proto));
		}

		return list;
	}

	/**
	 * Mirrors toProto field for field. Proto fields that were never set read as protobuf defaults,
	 * such as empty byte strings or zero, and are wrapped as they are.
	 */
	public static PlanEventExternalPayload fromProto(
			final com.renrilin.protos.shared.securityplan.SecurityPlanStructure.PlanEventExternalPayload proto) {
		final PlanEventExternalPayload.Builder builder = new PlanEventExternalPayload.Builder();

		builder.withEventUid(EventUid.of(proto.getEventUid()));
		builder.withFileId(new FileId(proto.getFileId().toByteArray()));
		builder.withParentFileId(new FileId(proto.getParentFileId().toByteArray()));
		builder.withPlanUid(PlanUid.of(proto.getPlanUid()));
		builder.withUserUid(proto.getUserUid());
		builder.withDeviceGuid(ComputerGuid.of(proto.getDeviceGuid()));
		builder.withFileType(FileType.valueOf(proto.getFileType().name()));
		builder.withEncryptedPathType(BackupCiphers.CipherCode.fromCode((byte) proto.getEncryptedPathType()));
		builder.withEncryptedPath(proto.getEncryptedPath().toByteArray());
		builder.withVersionTimestamp(proto.getVersionTimestamp());
		builder.withSourceLastMod(proto.getSourceLastMod());
		builder.withSourceLength(proto.getSourceLength());
		builder.withSourceChecksumSHA256(new SHA256Value(proto.getSourceChecksumSHA256().toByteArray()));
		builder.withSourceChecksumMD5(new MD5Value(proto.getSourceChecksumMD5().toByteArray()));

		if (proto.hasPayloadBlock()) {
			builder.withPayloadBlock(fromProto(proto.getPayloadBlock()));
		}

		return builder.build();
	}

	public static SecurityPlanStructure.PlanEventExternalPayloadBlock toProto(final PlanEventExternalPayloadBlock pojo) {
		final SecurityPlanStructure.PlanEventExternalPayloadBlock.Builder builder = SecurityPlanStructure.PlanEventExternalPayloadBlock
				.newBuilder();

		builder.setSourceLength(pojo.getSourceLength());
		builder.setSourceChecksum(ByteString.copyFrom(pojo.getSourceChecksum().array()));
		builder.setBlockType(pojo.getBlockType());
		builder.setBlockLength(pojo.getBlockLength());
		builder.setBlockChecksum(ByteString.copyFrom(pojo.getBlockChecksum().array()));
		// copyFrom copies the array, so later changes to the pojo's array do not alter the built
		// message.
		builder.setBlockData(ByteString.copyFrom(pojo.getBlockData()));

		return builder.build();
	}

	public static PlanEventExternalPayloadBlock fromProto(
			final com.renrilin.protos.shared.securityplan.SecurityPlanStructure.PlanEventExternalPayloadBlock proto) {
		final PlanEventExternalPayloadBlock.Builder builder = new PlanEventExternalPayloadBlock.Builder();

		builder.withSourceLength(proto.getSourceLength());
		// Both block checksums are rebuilt as MD5Value, while the payload carries separate SHA-256
		// and MD5 source checksums. The block type is cast to byte, which keeps only its low 8
		// bits.
		builder.withSourceChecksum(new MD5Value(proto.getSourceChecksum().toByteArray()));
		builder.withBlockType((byte) proto.getBlockType());
		builder.withBlockLength(proto.getBlockLength());
		builder.withBlockChecksum(new MD5Value(proto.getBlockChecksum().toByteArray()));
		builder.withBlockData(proto.getBlockData().toByteArray());

		return builder.build();
	}
}
