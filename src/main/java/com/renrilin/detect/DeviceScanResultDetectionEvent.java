/*
 * Describes the result of scanning a device, holding the device and the scanned files. The nested
 * Builder's build overwrites the event type with DEVICE_SCAN_RESULT just before constructing, so
 * any type set earlier on the builder is discarded. It then runs the inherited validate, which
 * turns a broken rule into an IllegalArgumentException.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class DeviceScanResultDetectionEvent extends DetectionEvent {

	/**
	 * Device involved in this detection. This could be an internal or external device.
	 */
	@Since(1.0)
	private final DetectionDevice detectionDevice;

	private DeviceScanResultDetectionEvent(Builder builder) {
		super(builder);
		detectionDevice = builder.detectionDevice;
	}

	@Override
	public DetectionEvent newEvent(List<DetectionFile> files) {
		// Reuses this event's base data and device for a new file list; build resets the type and
		// validates again.
		final DeviceScanResultDetectionEvent.Builder builder = new DeviceScanResultDetectionEvent.Builder();
		super.populate(builder, files);
		builder.detectionDevice(getDevice());
		return builder.build();
	}

	public DetectionDevice getDevice() {
		return detectionDevice;
	}

	public static class Builder extends DetectionEvent.Builder<DeviceScanResultDetectionEvent.Builder, DeviceScanResultDetectionEvent> {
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
		public DeviceScanResultDetectionEvent build() {
			// Set immediately before construction, so it overrides any earlier eventType call on
			// the builder.
			eventType(DetectionEventType.DEVICE_SCAN_RESULT);
			DeviceScanResultDetectionEvent event = new DeviceScanResultDetectionEvent(this);
			event.validate();
			return event;
		}

	}

	@Override
	protected void validateSubclass() {
		Preconditions.checkArgument(detectionDevice != null, "detectionDevice is null");
		detectionDevice.validate();
		DetectionEventType eventType = getEventType();
		// With no emptiness check, a scan result may carry no list or an empty one, but each
		// listed file must be a SCAN file; a CREATE file, for example, fails.
		switch (eventType) {
			case DEVICE_SCAN_RESULT:
				if (getFiles() != null) {
					for (DetectionFile file : getFiles()) {
						Preconditions.checkArgument(FileEventType.SCAN.equals(file.getFileEventType()));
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
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DeviceScanResultDetectionEvent other = (DeviceScanResultDetectionEvent) obj;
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
		// Only the device is printed; base-class fields are not part of this string.
		return "DeviceScanResultDetectionEvent [detectionDevice=" + this.detectionDevice + "]";
	}
}
