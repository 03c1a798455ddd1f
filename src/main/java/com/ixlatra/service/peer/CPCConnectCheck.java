/*
 * Minute-by-minute check that, while the model is not authenticated, drops an idle CPC connection
 * and reconnects after a long disconnection. The lastAction stopwatch is shared by performCheck
 * and connected(). It is restarted whenever the CPC is seen connected, so its elapsed time decides
 * when the next connect attempt runs.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;

public class CPCConnectCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(CPCConnectCheck.class);

    private static final long MAX_CONNECTED = 2 * 60 * 1000; // 2 minutes
    private static final long MAX_DISCONNECTED = 120 * 60 * 1000; // 120 minutes

    private final CPService app;

    private Stopwatch lastAction = null;

    public CPCConnectCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return 60 * 1000;
    }

    @Override
    public boolean performCheck() {
        boolean auth = app.getModel().isAuthenticated();
        if (auth) {
            // don't bother us when we're authenticated...
            return true;
        }

        // check connection status
        RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null && cpc.isConnected()) {
            // Inactivity over 120000 ms drops the link; for example, 150000 ms of inactivity
            // disconnects, while 90000 ms keeps it.
            if (cpc.getInactivity() > MAX_CONNECTED) {
                // disconnect
                if (lastAction != null) {
                    log.info("Disconnect from CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                } else {
                    log.info("Disconnect from CPC");
                }
                app.getPeer().disconnectAndRemoveCPC();
            }

            // connected, reset stopwatch
            reset();
        } else {
            // A null stopwatch means no disconnected pass has run yet, so the first one connects
            // at once. Later ones wait until over 120 minutes have passed since the stopwatch was
            // last restarted.
            if (lastAction == null || lastAction.getElapsed() > MAX_DISCONNECTED) {
                // connect
                if (lastAction == null) {
                    lastAction = new Stopwatch();
                }
                log.info("Connect to CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                app.getPeer().connectCPC(true);
            }
        }

        return true;
    }

    public void connected() {
        // reset stopwatch
        reset();
    }

    /**
     * Does nothing until the first disconnected pass has created the stopwatch.
     */
    private void reset() {
        if (lastAction != null) {
            lastAction.reset();
        }
    }
}
