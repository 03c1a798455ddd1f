/*
 * Runs the service as a Windows service. run passes the service arguments to CPService.main, and
 * both stop and shutdown call CPService.stop. Each call, and any Throwable it raises, is logged to
 * the service event log instead of being rethrown.
 */
package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.excelsior.service.WinService;

public class CPWindowsService extends WinService {

    private static final String NAME = CPWindowsService.class.getSimpleName();

    @Override
    protected boolean init() {
        // No setup is needed here, so initialization always reports success.
        return true;
    }

    @Override
    protected void run() {
        final String[] args = getArgs();
        logInfoEvent(Logger.processObjects(NAME + ".run() called with args", (Object[]) args));
        try {
            CPService.main(args);
        } catch (final Throwable t) {
            logErrorEvent(Logger.processObjects(NAME + ".run() caught exception", t));
        }
    }

    @Override
    protected void stop() {
        logInfoEvent(NAME + ".stop() called");
        try {
            CPService.stop();
        } catch (final Throwable t) {
            logErrorEvent(Logger.processObjects(NAME + ".stop() caught exception", t));
        }
    }

    @Override
    protected void shutdown() {
        logInfoEvent(NAME + ".shutdown() called");
        try {
            CPService.stop();
        } catch (final Throwable t) {
            logErrorEvent(Logger.processObjects(NAME + ".shutdown() caught exception", t));
        }
    }
}
