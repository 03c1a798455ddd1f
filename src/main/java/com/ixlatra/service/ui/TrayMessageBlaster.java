/*
 * Runs a repeating background timer that, after a two-second delay and then every two seconds,
 * looks its session up by id through the app's UI and cancels itself once that session is missing
 * or closed. schedule and cancel change the timer field under the object's lock, and the timer
 * task takes the same lock, so a check cannot overlap a schedule or cancel.
 */
package com.ixlatra.service.ui;

import com.ixlatra.service.CPService;
import com.renrilin.messaging.Session;

import java.util.Timer;
import java.util.TimerTask;

public class TrayMessageBlaster {

    private final CPService app;
    private final Session session;
    private Timer timer = null;

    private static final long DELAY = 2 * 1000; // initial delay before first check in milliseconds
    private static final long PERIOD = 2 * 1000; // period between checks in milliseconds

    public TrayMessageBlaster(CPService app, Session session) {
        this.app = app;
        this.session = session;
    }

    public synchronized void schedule() {
        if (this.timer != null) {
            // Rescheduling stops the old timer first, so one instance never has two timers
            // running.
            cancel();
        }
        this.timer = new Timer();
        this.timer.schedule(new BlasterTimerTask(), DELAY, PERIOD);
    }

    public synchronized void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private class BlasterTimerTask extends TimerTask {

        @Override
        public void run() {
            synchronized (TrayMessageBlaster.this) {
                Session sess = TrayMessageBlaster.this.app.getUI().getSession(TrayMessageBlaster.this.session.getSessionId());
                // stop once the session is gone or closed
                if (sess == null || sess.isClosed()) {
                    TrayMessageBlaster.this.cancel();
                }
            }
        }

    }
}
