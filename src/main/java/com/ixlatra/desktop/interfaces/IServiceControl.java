package com.ixlatra.desktop.interfaces;

/**
 * Defines the interface for controlling a service
 */
public interface IServiceControl {

    // Standard Status names for use with getCurrentStatus
    public static final String STATUS_RUNNING = "running"; // The service is currently running
    /**
     * Both status constants are the only values getCurrentStatus is documented to return.
     */
    public static final String STATUS_NOT_RUNNING = "notRunning"; // The service is currently not running

    /**
     * Use to initialize the service for control
     * 
     * @return
     *         true (even if there is an error connecting to the service) indicating to the UI that a request
     *         to control the service has been queued
     */
    public boolean open(); // Open the servicemanager

    /**
     * Use to release connection to the service manager
     * 
     * @return true if the connecting was successfully closed
     */
    public boolean close(); // Close the servicemanager

    /**
     * Check the current status of the service, possible status names are used (running, notRunning)
     * 
     * @return the current status of the service
     */
    public String getCurrentStatus(); // The current status of the service

    /**
     * Bring up a service.
     * 
     * @param timeout
     *            in milliseconds
     * @return true if the service has been started
     */
    public boolean start(long timeout); // Start the service

    /**
     * Shutdown a service
     * 
     * @param timeout
     *            in milliseconds
     * 
     * @return true if the service has been shut down
     */
    public boolean stop(long timeout); // Stop the service

}
