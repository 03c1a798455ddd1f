package com.renrilin.detect;

import java.util.EnumSet;

public enum FileEventType {
	/**
	 * Only CREATE, DELETE and MODIFY count as activity; SCAN is accepted only by the scan-result
	 * events.
	 */
	CREATE, DELETE, MODIFY, SCAN, OPEN, RESTORE, RULE_MATCH;

	/**
	 * All activity on a file that are not no-op.
	 */
	public static final EnumSet<FileEventType> ALL_ACTIVITY = EnumSet.of(CREATE, DELETE, MODIFY);
}
