/*
 * Describes file activity in a personal cloud storage location, holding its CloudStorageProvider
 * and the affected files. The nested Builder's build forces the type PERSONAL_CLOUD_FILE_ACTIVITY,
 * constructs the event and then runs the inherited validate. Broken rules therefore surface as
 * IllegalArgumentException, and no invalid event is returned.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class PersonalCloudDetectionEvent extends DetectionEvent {

	/**
	 * Personal cloud involved in this detection. This could be an internal or external cloud.
	 */
	@Since(1.0)
	private final CloudStorageProvider cloudStorageProvider;

	private PersonalCloudDetectionEvent(Builder builder) {
		super(builder);
		cloudStorageProvider = builder.storageProvider;
	}

	@Override
	public DetectionEvent newEvent(List<DetectionFile> files) {
		// Makes a new event for a different file list, keeping this event's base data and
		// provider; build validates it again.
		final PersonalCloudDetectionEvent.Builder builder = new PersonalCloudDetectionEvent.Builder();
		super.populate(builder, files);
		builder.storageProvider(getCloudStorageProvider());
		return builder.build();
	}

	public CloudStorageProvider getCloudStorageProvider() {
		return cloudStorageProvider;
	}

	public static class Builder extends DetectionEvent.Builder<PersonalCloudDetectionEvent.Builder, PersonalCloudDetectionEvent> {
		private CloudStorageProvider storageProvider;

		/**
		 * Returns this directly, the same object getThis would give.
		 */
		public Builder storageProvider(CloudStorageProvider storageProvider) {
			this.storageProvider = storageProvider;
			return this;
		}

		@Override
		protected Builder getThis() {
			return this;
		}

		@Override
		public PersonalCloudDetectionEvent build() {
			this.eventType(DetectionEventType.PERSONAL_CLOUD_FILE_ACTIVITY);
			final PersonalCloudDetectionEvent event = new PersonalCloudDetectionEvent(this);
			event.validate();
			return event;
		}
	}


	@Override
	protected void validateSubclass() {
		// Only PERSONAL_CLOUD_FILE_ACTIVITY is accepted, the type that build assigns.
		Preconditions.checkArgument(getEventType() == DetectionEventType.PERSONAL_CLOUD_FILE_ACTIVITY);
		Preconditions.checkArgument(cloudStorageProvider != null, "cloudStorageProvider is null");
		cloudStorageProvider.validate();

		// A missing file list is allowed, but a list that is present must be non-empty and every
		// file must be a create, delete or modify, so a list holding one OPEN file fails.
		if (getFiles() != null) {
			Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
			for (DetectionFile file : getFiles()) {
				Preconditions.checkArgument(FileEventType.ALL_ACTIVITY.contains(file.getFileEventType()));
				file.validate();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((cloudStorageProvider == null) ? 0 : cloudStorageProvider.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Base fields are compared first, then the exact class, then the provider, with two null
		// providers counted as equal.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PersonalCloudDetectionEvent other = (PersonalCloudDetectionEvent) obj;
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
		return "PersonalCloudDetectionEvent [cloudStorageProvider=" + cloudStorageProvider + ", " + super.toString() + "]";
	}

}
