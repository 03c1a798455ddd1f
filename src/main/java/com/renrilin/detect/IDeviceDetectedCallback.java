package com.renrilin.detect;

/**
 * Receives volume and device changes. Device callbacks fire only for the first or last external
 * volume on that device.
 */
public interface IDeviceDetectedCallback {

	/**
	 * Called when the operating system notifies our callback that a new volume has appeared. This does not get called
	 * when your initial callback is added, only when the real code decicides to call it.
	 */
	void handleVolumeAdded(DetectionVolume detectionVolume);

	/**
	 * Called when the operating system notifies our callback that a volume is gone. This does not get called when your
	 * initial callback is added, only when the real code decicides to call it.
	 */
	void handleVolumeRemoved(DetectionVolume detectionVolume);

	/**
	 * Called when the operating system reports a new device has appeared, and this is first external volume on that
	 * device. This does not get called by your initial callback is added, only when the real code decicides to call it.
	 */
	void handleDeviceAdded(DetectionDevice detectionDevice);

	/**
	 * Called when the last external volume on a device is removed, and the whole device is gone. This does not get
	 * called by your initial callback is added, only when the real code decicides to call it.
	 */
	void handleDeviceRemoved(DetectionDevice detectionDevice);
	
	/**
	 * Called when the operating system notifies our callback that a volume is trying to be removed. This does not get called
	 * when your initial callback is added, only when the real code decicides to call it.
	 */
	void handleVolumeRemovalRequest(DetectionVolume detectionVolume);
}
