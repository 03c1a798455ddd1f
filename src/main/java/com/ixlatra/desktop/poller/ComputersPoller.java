/*
 * Asks Services to fetch the computer list on every check, but only while started with go; stop
 * makes each check do nothing. Unlike the throttled pollers, every check sends a new request,
 * whether or not the previous one has been answered.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

/**
 * Poll for Computers
 */
public class ComputersPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ComputersPoller.class);

    private static final long DEFAULT_DELAY = 29000;

    private final Services services;

    private final DesktopProperties desktopProperties;
    private boolean running = false;

    public ComputersPoller(Services services, DesktopProperties desktopProperties) {
        this.services = services;
        this.desktopProperties = desktopProperties;
    }

    public void go() {
        if (!running) {
            log.info("START polling for computers.");
        }
        running = true;
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for computers.");
        }
        running = false;
    }

    @Override
    public long getDelay() {
        // The period is read again on each call, falling back to "29000" (29 seconds) when the
        // property is unset; a non-numeric value makes Long.parseLong throw NumberFormatException.
        String delayString = desktopProperties.getProperty(ComputersPoller.class.getSimpleName(), "29000");
        return Long.parseLong(delayString);
    }

    @Override
    public boolean performCheck() {
        // Returns true in every case; without Services or while stopped, no request is made.
        if (services == null) {
            return true;
        }
        if (!running) {
            return true;
        }
        if (log.isTraceEnabled()) {
            log.trace("POLL for Computers");
        }
        services.getComputers();
        return true;
    }

}
