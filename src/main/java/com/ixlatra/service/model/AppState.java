/*
 * Serializable holder of application timing state: resume times, license expiry, reauthorization
 * interval and last error, last awake time with its sleep minutes, and last authorized time. A
 * firstRun flag is also kept, but it is transient and so not carried through serialization. Time
 * fields start at zero, and log prints a time field only when it is greater than zero. clear
 * resets only the resume times, license expiry and reauthorize interval; awake, authorization,
 * error and firstRun values are left alone.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.Serializable;

public class AppState implements Serializable {
    private static final long serialVersionUID = -8035450553653691084L;
    private static final Logger log = LoggerFactory.getLogger(AppState.class);

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one day.
     */
    public static final long DEFAULT_REAUTH_INTERVAL = (1000l * 60 * 60 * 24);

    private long resumeSystemTime;
    private long resumeBackupTime;
    private long licenseExpireTime;
    private long reauthorizeInterval;
    private int sleepMinutes;
    private long lastAwakeTime;
    private long lastAuthorizedTime;
    /**
     * Holds any enum constant, since the raw Enum type is used.
     */
    private Enum reauthorizeError; 
    /**
     * Transient, so a deserialized instance always starts with false.
     */
    private transient boolean firstRun;
    
    @Deprecated
    private long lastWarningAlertTime;
    @Deprecated
    private long lastSevereAlertTime;

    public AppState() {
        resumeSystemTime = 0;
        resumeBackupTime = 0;
        licenseExpireTime = 0;
        reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
        sleepMinutes = 0;
        lastAwakeTime = 0;
        lastAuthorizedTime = 0;
        firstRun = false;
        lastWarningAlertTime = 0;
        lastSevereAlertTime = 0;
    }

    public void clear() {
        resumeSystemTime = 0;
        resumeBackupTime = 0;
        licenseExpireTime = 0;
        // The interval goes back to one day rather than zero, unlike the time fields.
        reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    }

    public long getLicenseExpireTime() {
        return licenseExpireTime;
    }

    public void setLicenseExpireTime(long licenseExpireTime) {
        this.licenseExpireTime = licenseExpireTime;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        reauthorizeInterval = reauthInterval;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public long getResumeBackupTime() {
        return resumeBackupTime;
    }

    public void setResumeBackupTime(long resumeBackupTime) {
        this.resumeBackupTime = resumeBackupTime;
    }

    public long getAwakeTime() {
        return lastAwakeTime;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void markAwakeTime(long time, int minutes) {
        // The awake time and sleep minutes are always set together.
        lastAwakeTime = time;
        sleepMinutes = minutes;
    }

    public void log() {
        try {
            log.info("AppState.reauthorizeInterval=" + reauthorizeInterval);
            if (licenseExpireTime > 0) {
                // Each time value is formatted by Time.getTimeString; interval and sleep minutes
                // are logged as raw numbers.
                log.info("AppState.licenseExpireTime=" + Time.getTimeString(licenseExpireTime));
            }
            if (resumeSystemTime > 0) {
                log.info("AppState.resumeSystemTime=" + Time.getTimeString(resumeSystemTime));
            }
            if (resumeBackupTime > 0) {
                log.info("AppState.resumeBackupTime=" + Time.getTimeString(resumeBackupTime));
            }
            if (lastAwakeTime > 0) {
                log.info("AppState.lastAwakeTime=" + Time.getTimeString(lastAwakeTime));
            }
            if (lastAuthorizedTime > 0) {
                log.info("AppState.lastAuthorizedTime=" + Time.getTimeString(lastAuthorizedTime));
            }
            log.info("AppState.sleepMinutes=" + sleepMinutes);
            log.info("AppState.firstRun=" + firstRun);
        } catch (Throwable t) {
            // Any failure while logging is caught and logged as a warning.
            log.warn(t.toString(), t);
        }
    }

    public void setLastAuthorizedTime(long lastAuthTime) {
        this.lastAuthorizedTime = lastAuthTime;
    }

    public long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    @Deprecated
    public void setLastWarningAlertTime(long lastWarningAlertTime) {
        this.lastWarningAlertTime = lastWarningAlertTime;
    }

    @Deprecated
    public long getLastWarningAlertTime() {
        return lastWarningAlertTime;
    }

    @Deprecated
    public void setLastSevereAlertTime(long lastSevereAlertTime) {
        this.lastSevereAlertTime = lastSevereAlertTime;
    }

    @Deprecated
    public long getLastSevereAlertTime() {
        return lastSevereAlertTime;
    }

    public void setReauthorizeError(Enum reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }
    
    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isFirstRun() {
        return firstRun;
    }
}
