/*
 * Checks on each timer run that a local service answers. A run opens a new client to the given
 * location, the receiver asks for application status once connected, and a status reply counts as
 * success and stops the client. A run that finds the previous check still pending, or whose
 * connect throws, dumps every thread to the log, counts a failure and stops the client. Timer runs
 * and receiver callbacks share the connecting flag and the client field.
 */
package com.ixlatra.service.ui;

import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.IUIConnectCheckMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UIConnectCheckTimerTask extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger("UIConnectCheck");
    private final ILocation location;
    /**
     * Starts at 1 so the first printed run is #1; failed counts consecutive failures and goes back
     * to 0 on each status reply.
     */
    private int checks = 1;
    private int failed = 0;
    private ServiceClient uiClient;
    private boolean connecting;

    public UIConnectCheckTimerTask(final ILocation location) {
        this.location = location;
    }

    @Override
    public void run() {
        if (!connecting) {
            System.out.println("UIConnectCheck #" + checks);
            if (log.isDebugEnabled()) {
                log.debug("UIConnectCheck #" + checks);
            }
            checks++;
            // Set before connecting, so that a run arriving before any status reply goes to debug
            // instead of opening a second client.
            connecting = true;
            uiClient = new ServiceClient("CHECK", new UIConnectCheckReceiver(), location);
            try {
                uiClient.connect(IUIConnectCheckMessage.class);
            } catch (final IOException e) {
                log.warn(e.getMessage(), e);
                debug();
            }
        } else {
            // the previous check never got a status response
            debug();
        }
    }

    private void debug() {
        final StringBuilder sb = ThreadUtils.dumpThreads(true);
        final DebugException e = new DebugException("Unable to connect to the local backup engine.", sb.toString());
        log.warn(e.getMessage(), e);
        log.warn(sb.toString());
        failed++;
        // Clearing the flag lets the next run start over: with a 20-second period, a check that
        // hangs at 0s is reported at 20s and a new check starts at 40s.
        connecting = false;
        uiClient.stop();
        uiClient = null;
        System.out.println("  UIConnectCheck FAILED!  failed=" + failed);
        if (log.isDebugEnabled()) {
            log.debug("  UIConnectCheck FAILED!  failed=" + failed);
        }
    }

    public class UIConnectCheckReceiver extends ClientReceiverAdaptor {
        public UIConnectCheckReceiver() {
        }

        @Override
        public void connected() {
            System.out.println("  UIConnectCheck connected, sending status");
            if (log.isDebugEnabled()) {
                log.debug("  UIConnectCheck connected, sending status");
            }
            uiClient.getApplicationStatus();
        }

        @Override
        public void receiveMessage(final StatusResponseMessage message) {
            System.out.println("  UIConnectCheck received status, SUCCESS!");
            if (log.isDebugEnabled()) {
                log.debug("  UIConnectCheck received status, SUCCESS!");
            }
            failed = 0;
            connecting = false;
            uiClient.stop();
            uiClient = null;
        }
    }

    // Test Method
    public static void main(final String[] args) throws InterruptedException {
        ILocation location = new Location("localhost", 4343);
        Timer t = new Timer("UIConnectCheck", true);
        // Test entry that checks port 4343 on localhost every 20 seconds, starting after 20; the
        // timer thread is a daemon, so main waits on the timer object to keep the process alive.
        t.schedule(new UIConnectCheckTimerTask(location), 20 * 1000, 20 * 1000);
        synchronized (t) {
            t.wait();
        }
    }
}
