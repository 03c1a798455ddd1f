/*
 * Polls a driver for the user's last activity time and tells registered listeners when the user
 * goes idle or becomes active again. Each worker pass in doWork reads the driver while holding the
 * watcher's monitor. An unchanged reading routes to idle(), which fires only once the idle delay
 * has passed since activity was last seen. A changed reading routes to active(), which records the
 * time and fires only when leaving idle. The pass then waits on the monitor, sampling at the idle
 * or active rate depending on the state.
 */
package com.renrilin.activity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.List;

public class UserActivityWatcher extends AWorker {

    public static final Logger log = LoggerFactory.getLogger(UserActivityWatcher.class);

    private final IUserActivityDriver driver;
    /**
     * 300000 ms is five minutes without a new driver reading before listeners hear idle.
     */
    private long idleDelayInMillis = 300000;
    private long idleSamplingRateInMillis = 1000;
    private long activeSamplingRateInMillis = 1000;
    private boolean idle;
    /**
     * Wall-clock time when a changed driver reading was last seen; idle() measures elapsed time
     * from here.
     */
    private long lastActivityTimeInMillis;
    /**
     * Last driver value seen; it starts at 0, so any non-zero first reading counts as activity.
     */
    private long lastSampleResult;

    private final List<IUserActivityListener> listeners = new ArrayList<IUserActivityListener>();

    public UserActivityWatcher(final IUserActivityDriver driver) {
        super("UAW");
        this.driver = driver;
    }

    public IUserActivityDriver getDriver() {
        return this.driver;
    }

    public long getActiveSamplingRateInMillis() {
        return this.activeSamplingRateInMillis;
    }

    public long getIdleDelayInMillis() {
        return this.idleDelayInMillis;
    }

    public void setIdleDelayInMillis(final long idleDelayInMillis) {
        this.idleDelayInMillis = idleDelayInMillis;
    }

    public long getIdleSamplingRateInMillis() {
        return this.idleSamplingRateInMillis;
    }

    public void addListener(final IUserActivityListener userActivityListener) {
        synchronized (this.listeners) {
            this.listeners.add(userActivityListener);
        }
    }

    public void removeListener(final IUserActivityListener userActivityListener) {
        synchronized (this.listeners) {
            this.listeners.remove(userActivityListener);
        }
    }

    /**
     * Snapshot taken under the list lock so a listener may add or remove listeners during a
     * callback.
     */
    private List<IUserActivityListener> getCopy() {
        synchronized (this.listeners) {
            return new ArrayList<IUserActivityListener>(this.listeners);
        }
    }

    @Override
    public void start() {
        // A failure while starting is logged, not thrown to the caller.
        try {
            super.start();
            UserActivityWatcher.log.info("UserActivityWatcher started, idleDelay=" + this.idleDelayInMillis + "ms, activeSamplingRate="
                            + this.activeSamplingRateInMillis + "ms, idleSamplingRate=" + this.idleSamplingRateInMillis + "ms");
        } catch (final Exception e) {
            UserActivityWatcher.log.warn("Exception starting user activity watcher! " + e, e);
        }
    }

    /**
     * The fields are set before start() so the startup log and the first pass use the new values.
     */
    public void start(final long idleDelayInMillis, final long idleSamplingRateInMillis, final long activeSamplingRateInMillis) {
        this.idleDelayInMillis = idleDelayInMillis;
        this.idleSamplingRateInMillis = idleSamplingRateInMillis;
        this.activeSamplingRateInMillis = activeSamplingRateInMillis;
        start();
    }

    @Override
    public void stop() {
        try {
            UserActivityWatcher.log.info("UserActivityWatcher stopped");
            super.stop();
        } catch (final Exception e) {
            UserActivityWatcher.log.warn("Exception stopping user activity watcher! " + e, e);
        }
    }

    private synchronized void idle() {
        final long diff = System.currentTimeMillis() - this.lastActivityTimeInMillis;
        // Requiring !idle makes the idle event fire once per idle period. With a 300000 ms delay
        // and activity last seen 299999 ms ago, nothing fires yet.
        if (!this.idle && diff >= this.idleDelayInMillis) {
            UserActivityWatcher.log.trace("UserActivityWatcher idle");
            this.idle = true;
            for (final IUserActivityListener l : getCopy()) {
                l.idle();
            }
        }
    }

    private synchronized void active(final long lastSampleResult) {
        // The activity time is refreshed on every changed reading, so idle() measures from the
        // latest change.
        this.lastActivityTimeInMillis = System.currentTimeMillis();
        this.lastSampleResult = lastSampleResult;
        // Listeners hear active only on a move out of idle, not on each new reading.
        if (this.idle) {
            UserActivityWatcher.log.trace("UserActivityWatcher active");
            this.idle = false;
            for (final IUserActivityListener l : getCopy()) {
                l.active();
            }
        }
    }

    @Override
    protected void doWork() throws Exception {
        synchronized (this) {
            final long lastActivityTime = this.driver.getLastActivityTimeInMs();
            // An equal reading means the driver saw no new activity since the last pass.
            if (this.lastSampleResult == lastActivityTime) {
                idle();
            } else {
                active(lastActivityTime);
            }
            final long waitTime = this.idle ? this.idleSamplingRateInMillis : this.activeSamplingRateInMillis;
            if (UserActivityWatcher.log.isTraceEnabled()) {
                UserActivityWatcher.log.trace("UserActivityWatcher waiting " + waitTime + "ms.");
            }
            // wait releases this monitor while pausing, so the synchronized idle() and active()
            // are not blocked meanwhile. A rate of 0 would make wait block until notified.
            wait(waitTime);
        }
    }

    @Override
    protected boolean handleException(final Throwable e) {
        UserActivityWatcher.log.warn("Exception in UserActivityWatcher.IdleWorker! " + e, e);
        // Logs the throwable and returns true for every exception.
        return true;
    }
}
