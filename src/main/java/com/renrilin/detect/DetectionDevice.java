package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.Objects;

/**
 * A storage device, internal or external, that holds one or more volumes. Built only through
 * Builder; equal devices batch together.
 */
public class DetectionDevice {

	@Since(1.0)
	private final BusType busType;
	@Since(1.0)
	private final String serialNumber;
	@Since(1.0)
	private final long capacity;
	@Since(1.0)
	private final String deviceName;
	@Since(1.0)
	private final String vendorName;

	private DetectionDevice(Builder builder) {
		this.busType = builder.busType;
		this.serialNumber = builder.serialNumber;
		this.capacity = builder.capacity;
		this.deviceName = builder.deviceName;
		this.vendorName = builder.vendorName;
	}

	public void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(busType != null, "busType is null");
		Preconditions.checkArgument(capacity >= 0, "capacity < 0");
	}

	public static class Builder {
		private BusType busType = BusType.UNKNOWN;
		private String serialNumber;
		private long capacity;
		private String deviceName;
		private String vendorName;

		public Builder busType(BusType busType) {
			this.busType = busType;
			return this;
		}

		public Builder serialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
			return this;
		}

		public Builder capacity(long capacity) {
			this.capacity = capacity;
			return this;
		}

		public Builder deviceName(String deviceName) {
			this.deviceName = deviceName;
			return this;
		}

		public Builder vendorName(String vendorName) {
			this.vendorName = vendorName;
			return this;
		}

		public DetectionDevice build() {
			DetectionDevice device = new DetectionDevice(this);
			device.validate();
			return device;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(busType, serialNumber, capacity, deviceName, vendorName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DetectionDevice other = (DetectionDevice) obj;
		return busType == other.busType && capacity == other.capacity && Objects.equals(serialNumber, other.serialNumber)
				&& Objects.equals(deviceName, other.deviceName) && Objects.equals(vendorName, other.vendorName);
	}

	@Override
	public String toString() {
		return "DetectionDevice [busType=" + busType + ", serialNumber=" + serialNumber + ", capacity=" + capacity
				+ ", deviceName=" + deviceName + ", vendorName=" + vendorName + "]";
	}
}
