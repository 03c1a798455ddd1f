/*
 * Names each kind of plan event and sorts the kinds into four disjoint groups (notice, file,
 * quickshare, detection), whose membership the is-methods test; every constant belongs to exactly
 * one group.
 */
package com.renrilin.shareplan.planevent;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.EnumSet;

public enum PlanEventType {
    NOTICE,
    FILE_CREATED,
    FILE_MODIFIED,
    FILE_DELETED,
    QUICKSHARE_CREATED,
    QUICKSHARE_MODIFIED,
    QUICKSHARE_DELETED,
    DETECTION_DEVICE_APPEARED,
    DETECTION_DEVICE_DISAPPEARED,
    DETECTION_DEVICE_FILE_ACTIVITY,
    DETECTION_DEVICE_SCAN_RESULT,
    DETECTION_PERSONAL_CLOUD_FILE_ACTIVITY,
    DETECTION_PERSONAL_CLOUD_SCAN_RESULT,
    DETECTION_RESTORE_JOB,
    DETECTION_RESTORE_FILE,
    DETECTION_FILE_OPENED,
    DETECTION_RULE_MATCH;

    /**
     * The group sets are declared before ALL because ALL is built from them during static
     * initialization.
     */
    public final static EnumSet<PlanEventType> ALL_NOTICE = EnumSet.of(NOTICE);
    public final static EnumSet<PlanEventType> ALL_FILE = EnumSet.of(FILE_CREATED, FILE_MODIFIED, FILE_DELETED);
    public final static EnumSet<PlanEventType> ALL_QUICKSHARE = EnumSet.of(QUICKSHARE_CREATED, QUICKSHARE_MODIFIED, QUICKSHARE_DELETED);
    public final static EnumSet<PlanEventType> ALL_DETECTION = EnumSet.of(DETECTION_DEVICE_APPEARED, DETECTION_DEVICE_DISAPPEARED,
        DETECTION_DEVICE_FILE_ACTIVITY, DETECTION_DEVICE_SCAN_RESULT, DETECTION_PERSONAL_CLOUD_FILE_ACTIVITY, 
        DETECTION_PERSONAL_CLOUD_SCAN_RESULT, DETECTION_RESTORE_JOB, DETECTION_RESTORE_FILE, DETECTION_FILE_OPENED, DETECTION_RULE_MATCH);
    /**
     * ALL concatenates the four groups and copies them into one EnumSet, so it holds every
     * constant; a new constant must be added to a group to appear here.
     */
    public final static EnumSet<PlanEventType> ALL = EnumSet.copyOf(Lists.newArrayList(Iterables.concat(ALL_FILE,
        ALL_NOTICE, ALL_QUICKSHARE, ALL_DETECTION)));

    /**
     * Each is-method is a membership test on its group's EnumSet, so a constant left out of every
     * group would return false from all four.
     */
    public boolean isNotice() {
        return ALL_NOTICE.contains(this);
    }

    public boolean isFile() {
        return ALL_FILE.contains(this);
    }

    public boolean isQuickshare() {
        return ALL_QUICKSHARE.contains(this);
    }
    
    public boolean isDetection() {
        return ALL_DETECTION.contains(this);
    }
}
