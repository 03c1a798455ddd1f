package com.renrilin.detect;

import com.renrilin.shareplan.planevent.PlanEventType;

/**
 * Kind of a detection event; each is sent as the plan event type of the same name prefixed with
 * DETECTION_.
 */
public enum DetectionEventType {
	DEVICE_APPEARED(PlanEventType.DETECTION_DEVICE_APPEARED),
	DEVICE_DISAPPEARED(PlanEventType.DETECTION_DEVICE_DISAPPEARED),
	DEVICE_FILE_ACTIVITY(PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY),
	DEVICE_SCAN_RESULT(PlanEventType.DETECTION_DEVICE_SCAN_RESULT),
	PERSONAL_CLOUD_FILE_ACTIVITY(PlanEventType.DETECTION_PERSONAL_CLOUD_FILE_ACTIVITY),
	PERSONAL_CLOUD_SCAN_RESULT(PlanEventType.DETECTION_PERSONAL_CLOUD_SCAN_RESULT),
	RESTORE_JOB(PlanEventType.DETECTION_RESTORE_JOB),
	RESTORE_FILE(PlanEventType.DETECTION_RESTORE_FILE),
	FILE_OPENED(PlanEventType.DETECTION_FILE_OPENED),
	RULE_MATCH(PlanEventType.DETECTION_RULE_MATCH);

	private final PlanEventType planEventType;

	DetectionEventType(PlanEventType planEventType) {
		this.planEventType = planEventType;
	}

	public PlanEventType getPlanEventType() {
		return planEventType;
	}
}
