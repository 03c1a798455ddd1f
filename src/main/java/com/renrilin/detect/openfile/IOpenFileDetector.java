package com.renrilin.detect.openfile;

import java.util.List;

/**
 * Watches the file system for files opened by the named processes and notifies subscribed
 * callbacks.
 */
public interface IOpenFileDetector {

    /**
     * Begin monitoring the file system using the specified process names, monitored paths and exclusions.
     */
    public void start(List<String> monitoredProcessNames, List<String> monitoredPaths, List<String> positiveExclusions)
        throws OpenFileDetectorException, IllegalArgumentException;

    /**
     * Start the fileDetector using the configuration set at that time.
     */
    public void start() throws OpenFileDetectorException, IllegalArgumentException;

    /**
     * Ends monitoring started by either start method.
     */
    public void stop();

    /**
     * Registers a callback that receives each OpenFile the detector reports.
     */
    public void subscribe(IOpenFileDetectedCallback callback);

    public void unsubscribe(IOpenFileDetectedCallback callback);

}
