/*
 * Describes a detection on one device: the device appearing, disappearing, or file activity on it.
 * Events are created only through the nested Builder, whose build constructs the event and then
 * runs the inherited validate, so a bad combination fails with IllegalArgumentException instead of
 * yielding an object. This builder does not set the event type itself, so callers must supply it
 * before build.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class DeviceDetectionEvent extends DetectionEvent {

	/**
	 * Device involved in this detection. This could be an internal or external device.
	 */
	@Since(1.0)
	private final DetectionDevice detectionDevice;

	private DeviceDetectionEvent(Builder builder) {
		super(builder);
		detectionDevice = builder.detectionDevice;
	}

	@Override
	public DetectionEvent newEvent(List<DetectionFile> files) {
		// Makes a copy of this event for a new list of files: the inherited populate fills the
		// builder, the same device is carried over, and build validates the result again.
		final DeviceDetectionEvent.Builder builder = new DeviceDetectionEvent.Builder();
		super.populate(builder, files);
		builder.detectionDevice(getDevice());
		return builder.build();
	}

	public DetectionDevice getDevice() {
		return detectionDevice;
	}

	public static class Builder extends DetectionEvent.Builder<DeviceDetectionEvent.Builder, DeviceDetectionEvent> {
		private DetectionDevice detectionDevice;

		public Builder detectionDevice(DetectionDevice detectionDevice) {
			this.detectionDevice = detectionDevice;
			return getThis();
		}

		@Override
		protected Builder getThis() {
			return this;
		}

		@Override
		public DeviceDetectionEvent build() {
			final DeviceDetectionEvent event = new DeviceDetectionEvent(this);
			event.validate();
			return event;
		}
	}

	@Override
	protected void validateSubclass() {
		Preconditions.checkArgument(detectionDevice != null, "detectionDevice is null");
		detectionDevice.validate();

		final DetectionEventType eventType = getEventType();
		// Appear and disappear events must carry no file list at all. File activity may omit the
		// list, but a list that is present must be non-empty and hold only create, delete or
		// modify files, so a single SCAN file fails. Any other type is rejected.
		switch (eventType) {
			case DEVICE_APPEARED:
			case DEVICE_DISAPPEARED:
				Preconditions.checkArgument(getFiles() == null);
				break;
			case DEVICE_FILE_ACTIVITY:
				if (getFiles() != null) {
					Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
					for (DetectionFile file : getFiles()) {
						Preconditions.checkArgument(FileEventType.ALL_ACTIVITY.contains(file.getFileEventType()));
						file.validate();
					}
				}
				break;
			default:
				throw new IllegalArgumentException(String.format("Event type is invalid: (%s)", eventType.toString()));
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((detectionDevice == null) ? 0 : detectionDevice.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Base-class fields are compared first, then the exact class, so an instance of a
		// different class is never equal to this one.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DeviceDetectionEvent other = (DeviceDetectionEvent) obj;
		if (detectionDevice == null) {
			if (other.detectionDevice != null) {
				return false;
			}
		} else if (!detectionDevice.equals(other.detectionDevice)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DeviceDetectionEvent [detectionDevice=" + detectionDevice + ", " + super.toString() + "]";
	}
}
