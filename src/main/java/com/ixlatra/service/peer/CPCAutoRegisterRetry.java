/*
 * Periodic check that keeps retrying automatic registration while Authorizer still reports
 * auto-register as enabled. Each pass connects to the CPC peer and, when that yields a peer,
 * counts an attempt and calls Authorizer.autoRegister(); getDelay reads that count to space the
 * passes.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

public class CPCAutoRegisterRetry implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(CPCAutoRegisterRetry.class);

    private final CPService app;

    /**
     * Counts retries since the last failed connect. Below 3 the passes run every 2 minutes (120000
     * ms), and from 3 on they run hourly. A failed connect sets it back to 0.
     */
    private int attempts = 0;

    public CPCAutoRegisterRetry(CPService app) {
        this.app = app;
        log.info("Create AutoRegister retry system check...");
    }

    @Override
    public long getDelay() {
        if (attempts < 3) {
            return 2 * 60 * 1000;
        } else {
            return 60 * 60 * 1000; // every hour
        }
    }

    @Override
    public synchronized boolean performCheck() {
        boolean autoRegister = Authorizer.isAutoRegister();
        if (!autoRegister) {
            log.info("Remove AutoRegister retry system check, no longer needed.");
            return false;
        }

        RemotePeer cpc = app.getPeer().connectCPC(true, 60000L);
        if (cpc != null) {
            // retry auto register...
            attempts++;
            log.info("AutoRegister retry, " + attempts + " attempts.");
            Authorizer.autoRegister();
        } else {
            log.info("  AutoRegister FAILED, cpc not connected. Retry again in a minute.");
            attempts = 0;
        }
        return true;
    }
}
