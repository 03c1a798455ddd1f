/*
 * Holds a detection plan event, created only through the nested builder. The builder checks that
 * the event type is a detection type and that payload fields come in required pairs. Only then
 * does the private constructor copy the values across. Payload fields are fixed once built, while
 * the fulfilled timestamp and the unfulfillable reason stay changeable through setters. The item
 * size adds the internal payload length to the external byte count.
 */
package com.renrilin.security.detect;

import com.renrilin.core.BuilderException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.planevent.PlanEvent;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.renrilin.shareplan.planevent.UnfulfillableReason;
import com.renrilin.utils.ByteArray;

import java.util.Date;

/**
 * Full-featured implementation of IPlanDetectionEvent.
 */
public class PlanDetectionEvent extends PlanEvent implements IPlanDetectionEvent {

	public static class Builder extends PlanEvent.Builder<PlanDetectionEvent.Builder, IPlanDetectionEvent> {

		private byte[] encryptedInternalPayload;
		private MD5Value unencryptedInternalPayloadChecksum;
		private FileId externalPayloadId;
		private Long externalPayloadNumBytes;
		private UnfulfillableReason unfulfillableReason;
		private Date fulfilledTs;

		public Builder encryptedInternalPayload(byte[] encryptedInternalPayload) {
			this.encryptedInternalPayload = encryptedInternalPayload;
			return getThis();
		}

		public Builder unencryptedInternalPayloadChecksum(MD5Value unencryptedInternalPayloadChecksum) {
			this.unencryptedInternalPayloadChecksum = unencryptedInternalPayloadChecksum;
			return getThis();
		}

		public Builder externalPayloadId(FileId externalPayloadId) {
			this.externalPayloadId = externalPayloadId;
			return getThis();
		}

		public Builder externalPayloadNumBytes(Long itemSizeInBytes) {
			this.externalPayloadNumBytes = itemSizeInBytes;
			return getThis();
		}

		public Builder unfulfillableReason(UnfulfillableReason unfulfillableReason) {
			this.unfulfillableReason = unfulfillableReason;
			return getThis();
		}

		public Builder fulfilledTs(Date fulfilledTs) {
			this.fulfilledTs = fulfilledTs;
			return getThis();
		}

		@Override
		protected void validate() throws BuilderException {
			super.validate();
			// Any event type outside the detection set is rejected here, after the base checks in
			// super.validate have already passed.
			if (!PlanEventType.ALL_DETECTION.contains(eventType)) {
				throw new BuilderException("Invalid eventType={} for PlanDetectionEvent", eventType);
			}
			// An encrypted internal payload is only accepted along with both its unencrypted
			// checksum and a cipher code; without the payload, neither is required.
			if (this.encryptedInternalPayload != null) {
				checkNotNull(this.unencryptedInternalPayloadChecksum,
						"unencryptedInternalPayloadChecksum is required since encryptedInternalPayload is not null");
				checkNotNull(
						this.encryptionCipherCode,
						"internalPayloadCipherCode is required since encryptedInternalPayload is not null");
			}
			// An external payload id needs its byte count, because getItemSizeInBytes adds that
			// count to the total; a count without an id passes validation.
			if (this.externalPayloadId != null) {
				checkNotNull(this.externalPayloadNumBytes,
						"externalPayloadNumBytes is required since externalPayloadId is not null");
			}
		}

		@Override
		public IPlanDetectionEvent build() throws BuilderException {
			// Validation runs before the constructor, so a builder breaking any rule throws
			// BuilderException and no event object is created.
			validate();
			return new PlanDetectionEvent(this);
		}

		@Override
		protected Builder getThis() {
			return this;
		}
	}

	/*
	 * Actual class
	 */

	private final byte[] encryptedInternalPayload;
	private final MD5Value unencryptedInternalPayloadChecksum;
	private final FileId externalPayloadId;
	private final Long externalPayloadNumBytes;
	/**
	 * These two fields are not final because setFulfilledTs and setUnfulfillableReason change them
	 * after the event is built.
	 */
	private Date fulfilledTs;
	private UnfulfillableReason unfulfillableReason;

	private PlanDetectionEvent(Builder builder) throws BuilderException {
		super(builder);
		encryptedInternalPayload = builder.encryptedInternalPayload;
		unencryptedInternalPayloadChecksum = builder.unencryptedInternalPayloadChecksum;
		externalPayloadId = builder.externalPayloadId;
		externalPayloadNumBytes = builder.externalPayloadNumBytes;
		unfulfillableReason = builder.unfulfillableReason;
		fulfilledTs = builder.fulfilledTs;
	}

	@Override
	public Date getEventTS() {
		return super.getEventTS();
	}

	@Override
	public Date getTimestamp() {
		// getTimestamp and getEventTS always return the same date, since one delegates to the
		// other.
		return getEventTS();
	}

	@Override
	public byte[] getEncryptedInternalPayload() {
		return encryptedInternalPayload;
	}

	@Override
	public MD5Value getUnencryptedInternalPayloadChecksum() {
		return unencryptedInternalPayloadChecksum;
	}

	@Override
	public FileId getExternalPayloadId() {
		return externalPayloadId;
	}

	@Override
	public Long getExternalPayloadNumBytes() {
		return externalPayloadNumBytes;
	}

	@Override
	public long getItemSizeInBytes() {
		// A missing part counts as zero. For example, a 200-byte encrypted payload with
		// externalPayloadNumBytes of 5000 gives 5200, and an event with neither payload gives 0.
		return (encryptedInternalPayload != null ? encryptedInternalPayload.length : 0) +
				(externalPayloadNumBytes != null ? externalPayloadNumBytes : 0);
	}

	@Override
	public UnfulfillableReason getUnfulfillableReason() {
		return unfulfillableReason;
	}

	@Override
	public void setUnfulfillableReason(UnfulfillableReason reason) {
		unfulfillableReason = reason;
	}

	@Override
	public Date getFulfilledTs() {
		return fulfilledTs;
	}

	@Override
	public void setFulfilledTs(final Date fulfilledTs) {
		this.fulfilledTs = fulfilledTs;
	}

	@Override
	public ByteArray getItemId() {
		// A detection event has no item id, so every call throws instead of returning a value.
		throw new UnsupportedOperationException("getItemId doesn't make sense for PlanDetectionEvents!");
	}
}
