/*
 * Builds a slash-separated relative path for a detection event from the .detection directory, the
 * current four-digit year, the two-digit month and the event uid's string form.
 */
package com.renrilin.security;

import com.renrilin.keys.EventUid;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

public class SecurityPlanEventPathCalculator {

	@VisibleForTesting
	static final String detectionEventDirname = ".detection";

	public static String calculateEventPath(EventUid eventUid) {
		return Joiner.on('/').join(detectionEventDirname, Time.getCurrentTimeString("yyyy"),
				Time.getCurrentTimeString("MM"), eventUid.toString());
	}

}
