/*
 * Starts, stops and queries a named Windows service through the jniwrapper service manager. open
 * must succeed before start, stop or close are used, because they use the opened service handle
 * directly. start and stop run the blocking state change on a daemon thread. The caller then waits
 * on that thread's monitor for at most the given timeout and returns whether the service reached
 * the wanted state. The running flag is shared between the caller and the worker thread.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.interfaces.IServiceControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;

public class Win32ServiceControl implements IServiceControl {

    private static final Logger log = LoggerFactory.getLogger(Win32ServiceControl.class);
    private final ServiceManager serviceManager = new ServiceManager();
    private Service service;
    private final String serviceName;
    private boolean running = false;

    public Win32ServiceControl(final String serviceName) {
        this.serviceName = serviceName;

    }

    /**
     * Any failure to open the service is swallowed and reported only as false, leaving the service
     * field unchanged.
     */
    public boolean open() {
        try {
            log.trace("Opening connection to " + serviceName);
            this.service = this.serviceManager.open(serviceName);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns the service handle's own close result.
     */
    public boolean close() {
        log.trace("Closing connection to " + this.serviceName);
        return this.service.close();
    }

    /**
     * Without an opened service the status is "notRunning".
     */
    public String getCurrentStatus() {
        if (this.service != null) {
            return this.service.getCurrentState().equals(Service.CurrentState.RUNNING) ? "running" : "notRunning";
        }
        return "notRunning";
    }

    public boolean start(final long timeout) {
        // An already running service needs no worker thread and returns true at once.
        if (this.service.getCurrentState().equals(Service.CurrentState.RUNNING)) {
            log.trace("Service already running, returning");
            this.running = true;
        } else {
            this.running = false;
            // The worker thread sets running only after waitState confirms the RUNNING state. A
            // failed start leaves it false.
            final Thread t = new Thread() {
                @Override
                public void run() {
                    try {

                        log.debug("Starting service " + serviceName);
                        service.start();
                        service.waitState(Service.CurrentState.RUNNING);
                        running = true;
                    } catch (Exception e) {
                        log.warn("Unable to start CPService (normal in dev env), " + e.getMessage());
                    }
                    // Inside the anonymous Thread, this is the thread object t. The notification
                    // therefore wakes the caller that waits on t below.
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            try {
                // The flag is checked under t's monitor before waiting, so a worker that has
                // already finished is not waited for. Otherwise the wait ends at the notification
                // or after the timeout in milliseconds, whichever comes first.
                synchronized (t) {
                    if (!running) {
                        t.wait(timeout);
                    }
                }
            } catch (InterruptedException e) {
                // Clears the interrupt status, then falls through to return whatever running holds
                // at that moment.
                Thread.interrupted();
                log.error("Thread interrupted while waiting for service to start");
            }
        }

        return this.running;
    }

    public boolean stop(long timeout) {
        // An already stopped service returns true without starting a worker.
        if (this.service.getCurrentState().equals(Service.CurrentState.STOPPED)) {
            log.trace("Service already stopped, returning");
            this.running = false;

        } else {
            this.running = true;
            final Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        log.debug("Stopping service " + serviceName);
                        service.stop();
                        service.waitState(Service.CurrentState.STOPPED);
                        running = false;
                    } catch (Exception e) {
                        log.warn("Error while stopping service", e);
                    }
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            try {
                synchronized (t) {
                    if (running) {
                        t.wait(timeout);
                    }
                }
            } catch (Exception e) {
                log.error("Thread interrupted while waiting for service to stop");
            }
        }
        // True only once the worker saw the STOPPED state before the wait ended.
        return !this.running;
    }
}
