/*
 * Holds the interval settings, in minutes, of a time-based retention policy and hands the actual
 * pruning to a LimitVersionOverTimeCalculator. The calculator is created only in initCalculater,
 * so that method must run before getVersionsToRemove is given two or more versions. The calculator
 * is transient and load does not copy it, so a deserialized or cloned policy needs initCalculater
 * again. Ordering, equality and hashing all use the same seven settings and ignore timeZone and
 * lastModified. Removal of deleted files is decided separately by shouldRemovedDeletedFile, from
 * keepDeleted and keepDeletedInterval measured against the current clock.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the VOT and uses the LimitVersionOverTimeCalculator to do all the retention pruning for this policy.
 */
public class LimitVersionOverTimeRetentionPolicy implements RetentionPolicy, Serializable, Cloneable,
	Comparable<LimitVersionOverTimeRetentionPolicy> {
    private static final long serialVersionUID = 6830033867218742428L;
    public static final int UNLIMITED_VERSIONS = 0;
    public static final int NO_VERSIONS = -1;

    // Default intervals, in minutes
    public static interface Default {
	/**
	 * 15 minutes, then 1440 = 24 × 60 (one day), 10080 = 7 × 1440 (one week) and 43200 = 30 × 1440
	 * (thirty days); the field initializers below repeat these literal values rather than
	 * referring to this interface.
	 */
	int LAST_WEEK = 15;
	int LAST_NINETY_DAYS = 1440;
	int LAST_YEAR = 10080;
	int PREV_YEAR = 43200;
	boolean KEEP_DELETED = true;
	int KEEP_DELETED_MINUTES = 10080;
    }

    private TimeZone timeZone = TimeZone.getDefault();
    private long lastModified;
    private int backupFrequency = 15; // 15 minutes.
    private int lastWeekInterval = 15;
    private int lastNinetyDaysInterval = 1440;
    private int lastYearInterval = 10080;
    private int prevYearInterval = 43200;
    private boolean keepDeleted = true;
    private int keepDeletedInterval = 10080;

    /**
     * Not serialized and not copied by load, so it is null after deserialization or clone until
     * initCalculater runs.
     */
    protected transient LimitVersionOverTimeCalculator calculator;

    @Override
    public Object clone() {
	// Builds through the no-arg constructor and load rather than super.clone; each subclass
	// overrides this so that the copy keeps its runtime type.
	LimitVersionOverTimeRetentionPolicy o = new LimitVersionOverTimeRetentionPolicy();
	load(o);
	return o;
    }

    /**
     * Copies every serialized field but leaves calculator unset; the TimeZone reference is shared,
     * not duplicated.
     */
    protected void load(LimitVersionOverTimeRetentionPolicy o) {
	o.timeZone = this.timeZone;
	o.lastModified = this.lastModified;
	o.backupFrequency = this.backupFrequency;
	o.lastWeekInterval = this.lastWeekInterval;
	o.lastNinetyDaysInterval = this.lastNinetyDaysInterval;
	o.lastYearInterval = this.lastYearInterval;
	o.prevYearInterval = this.prevYearInterval;
	o.keepDeleted = this.keepDeleted;
	o.keepDeletedInterval = this.keepDeletedInterval;
    }

    /**
     * Compares field by field in a fixed priority order, and the first difference decides:
     * backupFrequency 15 against 30 gives a negative result whatever the later fields hold.
     * timeZone and lastModified are never compared.
     */
    public int compareTo(LimitVersionOverTimeRetentionPolicy o) {
	int result = new Integer(this.backupFrequency).compareTo(o.backupFrequency);
	if (result != 0) {
	    return result;
	}

	result = new Integer(this.lastWeekInterval).compareTo(o.lastWeekInterval);
	if (result != 0) {
	    return result;
	}

	result = new Integer(this.lastNinetyDaysInterval).compareTo(o.lastNinetyDaysInterval);
	if (result != 0) {
	    return result;
	}

	result = new Integer(this.lastYearInterval).compareTo(o.lastYearInterval);
	if (result != 0) {
	    return result;
	}

	result = new Integer(this.prevYearInterval).compareTo(o.prevYearInterval);
	if (result != 0) {
	    return result;
	}

	// Boolean ordering puts false before true, so a policy that drops deleted files sorts ahead of
	// one that keeps them.
	result = new Boolean(this.keepDeleted).compareTo(o.keepDeleted);
	if (result != 0) {
	    return result;
	}

	result = new Integer(this.keepDeletedInterval).compareTo(o.keepDeletedInterval);
	if (result != 0) {
	    return result;
	}

	return 0;
    }

    @Override
    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	}
	if (o instanceof LimitVersionOverTimeRetentionPolicy) {
	    LimitVersionOverTimeRetentionPolicy p = (LimitVersionOverTimeRetentionPolicy) o;
	    // Equal exactly when compareTo finds all seven fields alike; instanceof accepts
	    // subclasses, so a base policy and a LimitVersionOverTimeRetentionPolicy2 with the same
	    // settings are equal.
	    int compare = this.compareTo(p);
	    return compare == 0;
	}
	return false;
    }

    @Override
    public int hashCode() {
	// Hashes the same seven fields compareTo uses, which keeps hashCode consistent with equals;
	// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
	final int prime = 31;
	int result = 1;
	result = prime * result + backupFrequency;
	result = prime * result + (keepDeleted ? 1231 : 1237);
	result = prime * result + keepDeletedInterval;
	result = prime * result + lastNinetyDaysInterval;
	result = prime * result + lastWeekInterval;
	result = prime * result + lastYearInterval;
	result = prime * result + prevYearInterval;
	return result;
    }

    public void initCalculater(Date date) {
	// The interval values are passed by value, so setter changes made afterwards take effect only
	// after initCalculater is called again; backupFrequency and keepDeleted are not passed.
	this.calculator = new LimitVersionOverTimeCalculator(this, date, this.timeZone, this.lastWeekInterval,
		this.lastNinetyDaysInterval, this.lastYearInterval, this.prevYearInterval);
    }

    /**
     * Useful for when we want to know when the last end of day is reserved for.
     * 
     * @return The end of day timestamp or 0 if it was not initialized.
     */
    public long getEndOfDay() {
	return calculator != null ? calculator.getEndOfDay() : 0;
    }

    /**
     * Useful for when we want to know when the oldest version is reserved for.
     * 
     * @return The beginning of the prev year or 0 if it was not initialized.
     */
    public long getBeginningOfPrevYear() {
	return calculator != null ? calculator.getBeginningOfPrevYear() : 0;
    }

    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(ArrayList<V> allVersionDatas) {
	int numVersions = allVersionDatas.size();

	// With zero or one version nothing is removed and the calculator is not touched, so this path
	// works even if initCalculater was never called.
	if (numVersions <= 1) {
	    return Collections.emptyList();
	}

	// The same calculator serves every call, so it is reset before each computation.
	calculator.reset();
	return calculator.getVersionsToRemove(allVersionDatas);
    }

    public <V extends IBasicVersion> boolean shouldRemovedDeletedFile(V latestVersion) {
	// Only a latest version that is deleted, under a policy that does not keep deleted files, can
	// qualify; its timestamp is taken as the moment of deletion.
	if (latestVersion.isDeleted() && !keepDeleted) {
	    // how long the file has been deleted
	    long duration = System.currentTimeMillis() - latestVersion.getVersionTimestamp();

	    // Floating-point division keeps partial minutes: 90,000 ms gives 1.5 minutes. With the
	    // 10080-minute default, a file deleted 8 days ago (11520 minutes) returns true, while one
	    // deleted 6 days ago (8640 minutes) returns false.
	    double durationInMinutes = duration / 1000.0 / 60.0;

	    if (durationInMinutes >= keepDeletedInterval) {
		return true;
	    }
	}

	return false;

    }

    // *****************************
    // Getter/Setter Methods Below
    // *****************************

    public TimeZone getTimeZone() {
	return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
	this.timeZone = timeZone;
    }

    public long getLastModified() {
	return lastModified;
    }

    public void setLastModified(long lastModified) {
	this.lastModified = lastModified;
    }

    public int getBackupFrequency() {
	return backupFrequency;
    }

    public void setBackupFrequency(int backupFrequency) {
	this.backupFrequency = backupFrequency;
    }

    public void setLastWeekInterval(int lastWeekLimit) {
	this.lastWeekInterval = lastWeekLimit;
    }

    public int getLastWeekInterval() {
	return lastWeekInterval;
    }

    public void setLastNinetyDaysInterval(int last90DaysLimit) {
	this.lastNinetyDaysInterval = last90DaysLimit;
    }

    public int getLastNinetyDaysInterval() {
	return lastNinetyDaysInterval;
    }

    public void setLastYearInterval(int lastYearLimit) {
	this.lastYearInterval = lastYearLimit;
    }

    public int getLastYearInterval() {
	return lastYearInterval;
    }

    public void setPrevYearInterval(int prevYearLimit) {
	this.prevYearInterval = prevYearLimit;
    }

    public int getPrevYearInterval() {
	return prevYearInterval;
    }

    public boolean isKeepDeleted() {
	return keepDeleted;
    }

    public void setKeepDeleted(boolean keepDeleted) {
	this.keepDeleted = keepDeleted;
    }

    public int getKeepDeletedInterval() {
	return keepDeletedInterval;
    }

    public void setKeepDeletedInterval(int keepDeletedMinutes) {
	this.keepDeletedInterval = keepDeletedMinutes;
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	// The printed hash reflects only the seven compared fields, so equal policies print the same
	// identifier.
	builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
	builder.append("timeZone=");
	// A null timeZone prints as "null" instead of failing on getDisplayName.
	builder.append(this.timeZone != null ? this.timeZone.getDisplayName() + " (" + this.timeZone.getID() + ")"
		: null);
	builder.append(", lastModified=");
	builder.append(this.lastModified);
	builder.append(", keepDeleted=");
	builder.append(keepDeleted);
	builder.append(", keepDeletedInterval=");
	builder.append(keepDeletedInterval);
	builder.append(", last90DaysInterval=");
	builder.append(lastNinetyDaysInterval);
	builder.append(", lastWeekInterval=");
	builder.append(lastWeekInterval);
	builder.append(", lastYearInterval=");
	builder.append(lastYearInterval);
	builder.append(", prevYearInterval=");
	builder.append(prevYearInterval);
	builder.append(", backupFrequency=");
	builder.append(backupFrequency);
	builder.append("]");
	return builder.toString();
    }

}
