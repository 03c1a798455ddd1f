/*
 * Describes the result of scanning a personal cloud storage location, holding its
 * CloudStorageProvider and the scanned files. The nested Builder's build forces
 * PERSONAL_CLOUD_SCAN_RESULT as the type, constructs the event and runs the inherited validate.
 * Only events that pass these checks are returned; failures throw IllegalArgumentException.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class PersonalCloudScanResultDetectionEvent extends DetectionEvent {
	
	/**
	 * Personal cloud involved in this detection. This could be an internal or external cloud.
	 */
	@Since(1.0)
	private final CloudStorageProvider cloudStorageProvider;

	private PersonalCloudScanResultDetectionEvent(Builder builder) {
		super(builder);
		cloudStorageProvider = builder.storageProvider;
	}

	@Override
	public DetectionEvent newEvent(List<DetectionFile> files) {
		// Creates a scan result for a new file list with this event's base data and provider,
		// validated again by build.
		final PersonalCloudScanResultDetectionEvent.Builder builder = new PersonalCloudScanResultDetectionEvent.Builder();
		super.populate(builder, files);
		builder.storageProvider(getCloudStorageProvider());
		return builder.build();
	}

	public CloudStorageProvider getCloudStorageProvider() {
		return cloudStorageProvider;
	}

	public static class Builder extends DetectionEvent.Builder<PersonalCloudScanResultDetectionEvent.Builder, PersonalCloudScanResultDetectionEvent> {
		private CloudStorageProvider storageProvider;

		public Builder storageProvider(CloudStorageProvider storageProvider) {
			this.storageProvider = storageProvider;
			return this;
		}

		@Override
		protected Builder getThis() {
			return this;
		}

		@Override
		public PersonalCloudScanResultDetectionEvent build() {
			// Set immediately before construction, so it overrides any type given earlier on the
			// builder.
			this.eventType(DetectionEventType.PERSONAL_CLOUD_SCAN_RESULT);
			final PersonalCloudScanResultDetectionEvent event = new PersonalCloudScanResultDetectionEvent(this);
			event.validate();
			return event;
		}
	}


	@Override
	protected void validateSubclass() {
		// Anything but PERSONAL_CLOUD_SCAN_RESULT is rejected, and the provider must be present
		// and pass its own validation.
		Preconditions.checkArgument(getEventType() == DetectionEventType.PERSONAL_CLOUD_SCAN_RESULT);
		Preconditions.checkArgument(cloudStorageProvider != null, "cloudStorageProvider is null");
		cloudStorageProvider.validate();

		// Unlike the activity event, an empty list passes here; each file that is present must be
		// a SCAN, so a MODIFY file fails.
		if (getFiles() != null) {
			for (DetectionFile file : getFiles()) {
				Preconditions.checkArgument(FileEventType.SCAN.equals(file.getFileEventType()));
				file.validate();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses the same 31-based scheme as the base class, with a null provider contributing 0.
		result = prime * result + ((cloudStorageProvider == null) ? 0 : cloudStorageProvider.hashCode());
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
		PersonalCloudScanResultDetectionEvent other = (PersonalCloudScanResultDetectionEvent) obj;
		if (cloudStorageProvider == null) {
			if (other.cloudStorageProvider != null) {
				return false;
			}
		} else if (!cloudStorageProvider.equals(other.cloudStorageProvider)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PersonalCloudScanResultDetectionEvent [cloudStorageProvider=" + this.cloudStorageProvider + "]";
	}
}
