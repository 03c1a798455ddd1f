package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A detection on this device, with the files it concerns. Subclasses add their own fields and
 * rules, and are built only through their Builder, which validates them.
 */
public abstract class DetectionEvent {

	@Since(1.0)
	private final DetectionEventType eventType;
	@Since(1.0)
	private final Long timestamp;
	@Since(1.0)
	private final Long deviceGuid;
	@Since(1.0)
	private final String userUid;
	@Since(1.0)
	private final String address;
	@Since(1.0)
	private final String remoteAddress;
	/**
	 * Null when the event carries no file list.
	 */
	@Since(1.0)
	private final List<DetectionFile> files;

	protected DetectionEvent(Builder<?, ?> builder) {
		this.eventType = builder.eventType;
		this.timestamp = builder.timestamp;
		this.deviceGuid = builder.deviceGuid;
		this.userUid = builder.userUid;
		this.address = builder.address;
		this.remoteAddress = builder.remoteAddress;
		this.files = builder.files;
	}

	/**
	 * A copy of this event carrying the given files instead of its own.
	 */
	public abstract DetectionEvent newEvent(List<DetectionFile> files);

	/**
	 * Copies the fields common to all events, and the given files, into the builder.
	 */
	protected void populate(Builder<?, ?> builder, List<DetectionFile> files) {
		builder.eventType(eventType);
		builder.timestamp = timestamp;
		builder.deviceGuid = deviceGuid;
		builder.userUid(userUid);
		builder.address(address);
		builder.remoteAddress(remoteAddress);
		builder.files = files;
	}

	public DetectionEventType getEventType() {
		return eventType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<DetectionFile> getFiles() {
		return files;
	}

	public int getNumFiles() {
		return files == null ? 0 : files.size();
	}

	/**
	 * The summed length of the event's files.
	 */
	public long getTotalBytes() {
		long total = 0;
		if (files != null) {
			for (DetectionFile file : files) {
				total += file.getLength();
			}
		}
		return total;
	}

	protected void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(eventType != null, "eventType is null");
		Preconditions.checkArgument(timestamp != null && timestamp >= 0, "timestamp is undefined");
		validateSubclass();
	}

	/**
	 * Checks the rules of the event's own kind.
	 */
	protected abstract void validateSubclass() throws IllegalArgumentException;

	public abstract static class Builder<B extends Builder<B, E>, E extends DetectionEvent> {
		private DetectionEventType eventType;
		private Long timestamp;
		private Long deviceGuid;
		private String userUid;
		private String address;
		private String remoteAddress;
		private List<DetectionFile> files;

		public B eventType(DetectionEventType eventType) {
			this.eventType = eventType;
			return getThis();
		}

		public B timestamp(long timestamp) {
			this.timestamp = timestamp;
			return getThis();
		}

		public B deviceGuid(long deviceGuid) {
			this.deviceGuid = deviceGuid;
			return getThis();
		}

		public B userUid(String userUid) {
			this.userUid = userUid;
			return getThis();
		}

		public B address(String address) {
			this.address = address;
			return getThis();
		}

		public B remoteAddress(String remoteAddress) {
			this.remoteAddress = remoteAddress;
			return getThis();
		}

		public B addFile(DetectionFile file) {
			if (files == null) {
				files = new ArrayList<DetectionFile>();
			}
			files.add(file);
			return getThis();
		}

		public B addFiles(List<DetectionFile> files) {
			if (this.files == null) {
				this.files = new ArrayList<DetectionFile>();
			}
			this.files.addAll(files);
			return getThis();
		}

		protected abstract B getThis();

		public abstract E build();
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventType, timestamp, deviceGuid, userUid, address, remoteAddress, files);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DetectionEvent other = (DetectionEvent) obj;
		return eventType == other.eventType && Objects.equals(timestamp, other.timestamp)
				&& Objects.equals(deviceGuid, other.deviceGuid) && Objects.equals(userUid, other.userUid)
				&& Objects.equals(address, other.address) && Objects.equals(remoteAddress, other.remoteAddress)
				&& Objects.equals(files, other.files);
	}

	@Override
	public String toString() {
		return "DetectionEvent [eventType=" + eventType + ", timestamp=" + timestamp + ", deviceGuid=" + deviceGuid
				+ ", userUid=" + userUid + ", address=" + address + ", remoteAddress=" + remoteAddress + ", numFiles="
				+ getNumFiles() + "]";
	}
}
