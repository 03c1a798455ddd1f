/*
 * Decides whether the backup manager should run and whether backups are allowed right now. It
 * combines a start flag, a timed system pause, a timed backup pause, an optional daily run window,
 * a "backup now" flag and the system-busy and battery-blocked flags. Each setter that changes this
 * state can call performCheck. performCheck pushes start or stop, and enable or disable with a
 * reason code, to the IBackupManager. It then recomputes delay, the wait until the next
 * time-driven change, which getDelay hands to the periodic checker. All state is read and written
 * under this object's monitor.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.RunWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.Date;

/**
 * A Backup Schedule
 */
public class BackupSchedule implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupSchedule.class);
    private static final String NAME = BackupSchedule.class.getSimpleName() + '.';
    public static final long PAUSE_BACKUP_DURATION = 4 * 60 * 60 * 1000L; // 4 hours in milliseconds

    private boolean started = false;
    /**
     * Epoch milliseconds until which the whole system is paused; 0 or any past time means not
     * paused, because every test compares it against the current time.
     */
    private long resumeSystemTime = 0L;
    /**
     * Epoch milliseconds until which only backup is paused; read the same way as resumeSystemTime.
     */
    private long resumeBackupTime = 0L;
    /**
     * In a windowed schedule this enables backup regardless of pause or window, and makes
     * getResumeBackupTime return 0; performCheck clears it whenever backup ends up disabled while
     * running.
     */
    private boolean backupNow = false;
    private RunWindow runWindow = null;
    /**
     * Milliseconds until the next time-driven recheck, with Long.MAX_VALUE meaning none is due; it
     * stays at that value until the first performCheck.
     */
    private long delay = Long.MAX_VALUE;
    private final IBackupManager backup;
    /**
     * Reason code of the most recent disable, reused by enableBackup when backup is switched back
     * on.
     */
    private BackupNotReadyCode lastDisabledCode;
    private boolean systemBusy;
    private boolean batteryBlocked;

    /**
     * @param backup
     */
    public BackupSchedule(IBackupManager backup) {
        this.backup = backup;
    }

    /**
     * Returns 0 once the pause has expired, even though the field still holds the old resume time.
     */
    public synchronized long getResumeSystemTime() {
        return isSystemPaused() ? resumeSystemTime : 0L;
    }

    public synchronized boolean isSystemPaused() {
        Date now = Time.getNow();
        return resumeSystemTime > now.getTime();
    }

    private synchronized boolean isBackupPaused() {
        Date now = Time.getNow();
        return resumeBackupTime > now.getTime();
    }

    public synchronized void start(boolean immediately) {
        // Repeated start calls return early, so no extra check runs.
        if (started) {
            return;
        }
        started = true;
        if (immediately) {
            performCheck();
        }
    }

    public synchronized void stop(boolean immediately) {
        if (!started) {
            return;
        }
        started = false;
        if (immediately) {
            performCheck();
        }
    }

    public synchronized void pauseSystem(long duration, boolean immediately) {
        // A zero or negative duration leaves the system unpaused, since the resume time is then
        // not after now.
        resumeSystemTime = Time.getNowInMillis() + duration;
        HistoryLogger.info(NAME + "system.pause", CPText.getElapsedTimeString(duration));
        if (immediately) {
            performCheck();
        }
    }

    public synchronized void resumeSystem(boolean immediately) {
        resumeSystemTime = 0L;
        HistoryLogger.info(NAME + "system.resume");
        if (immediately) {
            performCheck();
        }
    }

    private boolean isScheduleAlways() {
        return runWindow == null || runWindow.isAlwaysRun();
    }

    public synchronized void setRunWindow(RunWindow window, boolean immediately) {
        // A null window produces no history entry, and isBackupEnabled then returns false even
        // though isScheduleAlways counts null as "always".
        runWindow = window;
        if (runWindow != null) {
            if (runWindow.isAlwaysRun()) {
                HistoryLogger.info(NAME + "always");
            } else {
                HistoryLogger.info(NAME + "between", runWindow.getStartTimeOfDay(), runWindow.getEndTimeOfDay());
            }
        }

        if (immediately) {
            performCheck();
        }
    }

    @Override
    public synchronized long getDelay() {
        return delay;
    }

    public synchronized boolean isBackupEnabled() throws ParseException {
        // Result is false unless running with a window. An always-run window is enabled unless
        // backup is paused. Otherwise backupNow wins over both pause and window; without it,
        // backup must be unpaused and within the window.
        if (isRunning() && runWindow != null) {
            if (runWindow.isAlwaysRun()) {
                return !isBackupPaused();
            }
            return backupNow || (!isBackupPaused() && runWindow.within());
        }
        return false;
    }

    public synchronized boolean isRunning() {
        // Running means started and not inside a system pause.
        boolean start = started;
        if (start && isSystemPaused()) {
            start = false;
        }
        return start;
    }
    
    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    public synchronized void setSystemBusy(boolean busy) {
        // Only a real change triggers performCheck; setting the same value again only traces.
        if (systemBusy != busy) {
            systemBusy = busy;
            log.debug("BackupSchedule system busy state changed to " + systemBusy);
            performCheck();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("BackupSchedule system busy state already set as " + systemBusy);
            }
        }
    }
    
    public synchronized boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    public synchronized void setBatteryBlocked(boolean blocked) {
        if (batteryBlocked != blocked) {
            batteryBlocked = blocked;
            log.debug("BackupSchedule battery blocked state changed to " + batteryBlocked);
            performCheck();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("BackupSchedule battery blocked state already set as " + batteryBlocked);
            }
        }
    }

    /**
     * Applies the decision to the backup manager and then computes delay. A ParseException from
     * the window skips whatever comes after it and is only logged. The method always returns true.
     */
    @Override
    public synchronized boolean performCheck() {
        try {
            long now = Time.getNow().getTime();
            boolean running = isRunning();
            boolean enabled = isBackupEnabled();

            if (backup != null) {
                if (running) {
                    backup.start();
                    // Busy is tested before battery, so when both are set the BUSY reason is
                    // reported.
                    if (enabled) {
                        if (systemBusy) {
                            disableBackup(BackupNotReadyCode.BUSY);
                        } else if (batteryBlocked) {
                            disableBackup(BackupNotReadyCode.BATTERY_BLOCKED);
                        } else {
                            enableBackup();
                        }
                    } else {
                        disableBackup(BackupNotReadyCode.DISABLED);
                        // Clearing backupNow here makes a one-off "backup now" last only until
                        // backup is next found disabled.
                        backupNow = false;
                    }
                } else {
                    backup.stop();
                    disableBackup(BackupNotReadyCode.DISABLED);
                }
            }

            if (!running) {
                if (isSystemPaused()) {
                    // While paused, the next recheck is due exactly when the system pause ends.
                    delay = getResumeSystemTime() - now;
                } else {
                    delay = Long.MAX_VALUE;
                }
            } else if (isScheduleAlways()) {
                // just check for "Pause Backup"
                delay = isBackupPaused() ? getResumeBackupTime() - now : Long.MAX_VALUE;
            } else {
                // check for ("Backup Now" or "Backup Today") and "Pause Backup"
                // the backup END and START times are based off of midnight and not now
                long BEGIN = getResumeBackupTime();
                // When backup is paused, BEGIN is the next window start rather than the pause end.
                if (isBackupPaused()) {
                    delay = BEGIN - now;
                } else {
                    // Example: window 22:00 to 06:00 and now 12:00. END is tomorrow's 06:00, BEGIN
                    // is today's 22:00, so NEXT is 22:00 and delay is 10 hours.
                    long END = getNextTime(runWindow.getEndTimeOfDayInMillis());
                    long NEXT = Math.min(BEGIN, END);
                    delay = (NEXT - now);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("isStarted=" + running + ", isBackupEnabled=" + enabled + ", delay=" + delay);
            }
        } catch (ParseException e) {
            // On failure delay keeps its previous value.
            log.warn("Unable to parse " + runWindow);
        }
        return true;
    }

    private void enableBackup() {
        // Falls back to DISABLED when no disable has happened yet.
        BackupNotReadyCode code = (lastDisabledCode != null) ? lastDisabledCode : BackupNotReadyCode.DISABLED;
        backup.enableBackup(true, code);
    }
    
    private void disableBackup(BackupNotReadyCode code) {
        lastDisabledCode = code;
        backup.enableBackup(false, code);
    }

    private synchronized long getResumeBackupTime() {
        long time = 0L;
        try {
            // Always schedules return the backup pause end only while paused, and 0 otherwise.
            // Windowed schedules return the next window start, or 0 when backupNow is set.
            if (isScheduleAlways()) {
                if (isBackupPaused()) {
                    time = resumeBackupTime;
                }
            } else {
                if (!backupNow) {
                    // the backup START time is based off of midnight and not now
                    time = getNextTime(runWindow.getStartTimeOfDayInMillis());
                }
            }
        } catch (ParseException e) {
            log.warn("Unable to parse " + runWindow);
        }
        return time;
    }

    /**
     * 
     * @param time
     *            the "time of day" in milliseconds (from midnight)
     * @return the next Date when that time will occur
     */
    private static long getNextTime(int time) {
        Date NOW = Time.getNow();
        Date TODAY = Time.getDatePart(NOW);
        long nextTime = TODAY.getTime() + time;
        // Strictly less: a time equal to now stays today. Example: a 6-hour offset at 12:00 gives
        // tomorrow's 06:00.
        if (nextTime < NOW.getTime()) {
            nextTime += 24 * 60 * 60 * 1000; // add 24 hours
        }
        return nextTime;
    }

    /**
     * Writes the same fields as toString, one info line each.
     */
    public synchronized void log() {
        log.info("BackupSchedule.started=" + started);
        log.info("BackupSchedule.resumeSystemTime=" + resumeSystemTime);
        log.info("BackupSchedule.resumeBackupTime=" + resumeBackupTime);
        log.info("BackupSchedule.delay=" + delay);
        log.info("BackupSchedule.systemBusy=" + systemBusy);
        log.info("BackupSchedule.batteryBlocked=" + batteryBlocked);
        log.info("BackupSchedule.runWindow=" + runWindow);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append('@').append(hashCode()).append("[ ");
        buffer.append("started=").append(started);
        buffer.append(", resumeSystemTime=").append(this.resumeSystemTime);
        buffer.append(", resumeBackupTime=").append(this.resumeBackupTime);
        buffer.append(", delay=").append(this.delay);
        buffer.append(", systemBusy=").append(this.systemBusy);
        buffer.append(", batteryBlocked=").append(this.batteryBlocked);
        buffer.append(", runWindow=").append(this.runWindow);
        buffer.append(" ]");
        return buffer.toString();
    }
}
