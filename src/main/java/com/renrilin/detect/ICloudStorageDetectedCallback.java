package com.renrilin.detect;

/**
 * Receives notice as cloud storage providers are added or removed.
 */
public interface ICloudStorageDetectedCallback {

	/**
	 * Called when a new cloud sync app is added.
	 */
	void handleCloudStorageProviderAdded(CloudStorageProvider detectionCloud);

	/**
	 * Called when a cloud sync app is removed.
	 */
	void handleCloudStorageProviderRemoved(CloudStorageProvider detectionCloud);
}
