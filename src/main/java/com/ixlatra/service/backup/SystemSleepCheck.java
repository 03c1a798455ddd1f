package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

/**
 * This class keeps track of the system sleep time.
 */
public class SystemSleepCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(SystemSleepCheck.class);

    /** 1 min in milliseconds **/
    private static final long DELAY = 1000 * 60;

    /** the acceptable delta between delay and actual time passed **/
    private static final double ACCEPTABLE_DELTA = 600.0;

    /** the amount of time between saves - 8 hours **/
    private static final long SAVE_DELAY = 1000 * 60 * 60 * 8;

    private final CPService app;

    /** the amount of sleep time from system sleep **/
    private int sleepMinutes = 0;

    /** the last time we noted an active system **/
    private long activeTime = 0;

    /** the time we last saved the sleep time **/
    private long lastSaved;

    public SystemSleepCheck(final CPService app) {
        this.app = app;
    }

    public void reset() {
        this.sleepMinutes = 0;
    }

    /**
     * @return Returns the sleepMinutes.
     */
    public int getSleepMinutes() {
        return sleepMinutes;
    }

    /**
     * @param sleepMinutes The sleepMinutes to set.
     */
    public void setSleepMinutes(final int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    /**
     * Runs about once a minute; a gap much longer than that between runs is counted as time the
     * system slept.
     */
    @Override
    public boolean performCheck() {
        // On the first run, restore the sleep total and last awake time persisted in the app state
        // so sleep across restarts is counted.
        if (activeTime < 1L) {
            this.sleepMinutes = app.getModel().getAppState().getSleepMinutes();
            this.activeTime = app.getModel().getAppState().getAwakeTime();
        }
        final long now = Time.getNowInMillis();
        if (activeTime > 0L) {
            // get difference
            final long diff = now - activeTime;
            // if the difference exceeds the acceptable delta from delay, add sleep minutes
            if ((diff - DELAY) > ACCEPTABLE_DELTA) {
                sleepMinutes += diff / (1000 * 60);
            }
            if (log.isTraceEnabled()) {
                log.trace("MinutesSleeping={}, Diff={}, Delta={}, Delay={}", sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY);
            }
        }
        activeTime = now;
        // Persists the awake time and running total every run so a restart can resume from them.
        app.getModel().getAppState().markAwakeTime(activeTime, sleepMinutes);

        // lastSaved starts at 0, so the first run always saves; after that at most once every 8
        // hours.
        if (now - lastSaved > SAVE_DELAY) {
            app.getModel().save(); // save every 8 hours
            lastSaved = now;
        }

        return true;
    }

}
