/*
 * Walks the caller's list from its end toward its start. For up to numberOfEndOfDayVersions
 * calendar days, it keeps the first non-empty version of each day that falls before
 * realTimeTimestamp and removes the other versions from that day. Once that many days are kept, it
 * removes every remaining non-empty version.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * A retention policy that will retain the most recent versions of the file plus the last one from each of N days
 * back.
 */
@Deprecated
public class NumVersionsPlusRealtimeRetentionPolicy extends BasicNumVersionsRetentionPolicy {
    private static final long serialVersionUID = -4620337802598388216L;
    public static final int UNLIMITED_VERSIONS_IND = -1;
    private final int numberOfEndOfDayVersions;
    private final long realTimeTimestamp;

    public NumVersionsPlusRealtimeRetentionPolicy(boolean unlimitedVersion, int numVersions, boolean keepDeleted,
	    int keepDeletedMinutes, int numberOfEndOfDayVersions, long realTimeTimestamp) {
	super(unlimitedVersion, numVersions, keepDeleted, keepDeletedMinutes);
	this.numberOfEndOfDayVersions = numberOfEndOfDayVersions;
	this.realTimeTimestamp = realTimeTimestamp;
    }

    @Override
    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(ArrayList<V> allVersions) {
	ArrayList<V> toRemove = new ArrayList<V>();

	if (isUnlimitedVersions()) {
	    return toRemove;
	}

	V endOfDay = null;
	int endOfDayCount = 0;
	// A list with no more entries than the day limit is returned with nothing removed.
	if (allVersions.size() > numberOfEndOfDayVersions) {
	    // Reverses the caller's list in place, and the list is not reversed back.
	    Collections.reverse(allVersions);
	    for (int i = 0; i < allVersions.size(); i++) {
		V version = allVersions.get(i);
		// Empty versions are skipped entirely: they are neither counted nor removed.
		if (!((VersionData) version).isEmpty()) {
		    long timestamp = version.getVersionTimestamp();
		    // keep the most recent versions
		    if (endOfDayCount < numberOfEndOfDayVersions) {
			if (timestamp < realTimeTimestamp) {
			    if (endOfDay != null) {
				if (Time.isSameDay(new Date(version.getVersionTimestamp()),
					new Date(endOfDay.getVersionTimestamp()))) {
				    // older version of same day.
				    toRemove.add(version);
				} else {
				    // new day, reset.
				    endOfDay = null;
				}
			    }
			    if (endOfDay == null) {
				// we found the first version in the day.
				endOfDay = version;
				endOfDayCount++;
			    }
			}
		    } else {
			toRemove.add(version);
		    }
		}
	    }
	}
	// Reversing again puts the removals back in the caller's original list direction.
	Collections.reverse(toRemove);
	return toRemove;
    }

    @Override
    public String toString() {
	StringBuilder buffer = new StringBuilder();
	buffer.append(super.toString());
	buffer.append(", numberOfEndOfDayVersions = ").append(numberOfEndOfDayVersions);
	buffer.append(", realTimeTimestamp = ").append(realTimeTimestamp);
	buffer.append("]");
	return buffer.toString();
    }

}
