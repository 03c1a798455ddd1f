/*
 * Hourly fail-safe that resets the authority address when the CPC has been missing or disconnected
 * for over 12 hours (43,200,000 ms). It always returns true, so it stays scheduled.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

public class CPCSafetyConnectCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(CPCSafetyConnectCheck.class);

    private static final long MAX_DISCONNECTED_FAIL_SAFE = 12 * 60 * 60 * 1000;

    private final CPService app;

    /**
     * Start of the current null-CPC window. It is set at construction and moved to now after each
     * reset, so a missing CPC triggers at most one reset per 12 hours.
     */
    private long ts = System.currentTimeMillis();

    public CPCSafetyConnectCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return 60 * 60 * 1000; // 60 minutes
    }

    @Override
    public boolean performCheck() {
        boolean reset = false;

        // check connection status
        RemotePeer cpc = app.getPeer().getCPC();
        if (cpc == null) {
            long now = System.currentTimeMillis();
            boolean expired = ((now - ts) > MAX_DISCONNECTED_FAIL_SAFE);
            if (expired) {
                ts = now;
                log.warn("CPC Peer is NULL! Try resetting authority location! cpc=" + cpc);
                reset = true;
            }
        } else {
            if (!cpc.isConnected()) {
                long disconnectedTime = cpc.getDisconnectedTime();
                // A disconnected time of 0 or less is skipped. Unlike the null case, nothing is
                // stored here, so a CPC disconnected for 13 hours resets on every hourly pass
                // until it reconnects.
                if (disconnectedTime > 0) {
                    long disconnectedDuration = System.currentTimeMillis() - disconnectedTime;
                    boolean expired = (disconnectedDuration > MAX_DISCONNECTED_FAIL_SAFE);
                    if (expired) {
                        log.warn("Connection to CPC has expired! Try resetting authority location! cpc=" + cpc);
                        reset = true;
                    }
                }
            }
        }
        if (reset) {
            app.getPeer().resetAuthorityAddress();
        }

        // keep this system check scheduled
        return true;
    }
}
