package com.renrilin.detect;

/**
 * Handles specific devices connection, disconnection,and file activity.
 */
public interface IDeviceDetector {

	/**
	 * Start detection. This device detector may start detection immedately (synchronously), or start a thread that
	 * actually creates the listeners (asynchronously). You should not depend one behavior or another (and obviously, be
	 * thread safe, as appropriate).
	 */
	void start();

	/**
	 * Stop detection. Stop and cleanup any listeners or threads created by {@link #start()}. This call should block
	 * while listeners are closed.
	 */
	void stop();

	/**
	 * Subscribe to known removable volumes, as well as receive updates when removable volumes are connected or
	 * disconnected.
	 */
	void subscribe(IDeviceDetectedCallback callback);

	/**
	 * Unregister callback from future volume events.
	 */
	void unsubscribe(IDeviceDetectedCallback callback);
}
