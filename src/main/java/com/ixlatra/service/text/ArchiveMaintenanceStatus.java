/*
 * Builds a localized one-line status for archive maintenance from its stats. It picks a step
 * label, adds progress percent and estimated time only when the step shows progress, and selects
 * the text template by how many parameters were gathered. A cache label is prefixed when the stats
 * are for a cache.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class ArchiveMaintenanceStatus {

    /**
     * Null stats give an empty string. Step priority: block manifest verification, then reduce
     * state, else file verification.
     */
    public static String getStatusLine(ArchiveMaintenanceStats maintStats) {
        String result = "";
        if (maintStats != null) {
            BackupArchiveProperties.ReduceState reduceState = maintStats.getReduceState();
            String step;
            boolean progress = true;
            if (maintStats.isVerifyingBlockManifest()) {
                step = getString("verifyingBlocks");
            } else if (reduceState != null) {
                step = getString("reduceState." + reduceState.toString());
                // OFF and QUEUED reduce states show only the step, without percent or time.
                if (reduceState == BackupArchiveProperties.ReduceState.OFF || reduceState == BackupArchiveProperties.ReduceState.QUEUED) {
                    progress = false;
                }
            } else {
                step = getString("verifyingFiles");
            }
            final boolean deep = maintStats.isDeepMaintenance();
            final List<Object> params = new ArrayList<Object>();
            params.add(step + (deep ? getString("deepMaintenance") : ""));
            final ArchiveMaintenanceStats.StepStats stepStats = maintStats.getCurrentStepStats();
            final String progressPercent = stepStats.getProgressPercent();
            if (progress) {
                params.add(progressPercent);
                final String estTime = getEstimatedTimeRemainingString(stepStats);
                if (LangUtils.hasValue(estTime)) {
                    params.add(estTime);
                }
            }
            // Template key depends on the parameter count: statusLine1 (step), statusLine2 (plus
            // percent) or statusLine3 (plus time). Example: progress with a zero estimate gives 2
            // parameters and statusLine2.
            result = getString("statusLine" + params.size(), params.toArray());
            if (maintStats.isCache()) {
                final String c = getString("cache");
                result = c + result;
            }
        }
        return result;
    }

    private static String getEstimatedTimeRemainingString(ArchiveMaintenanceStats.StepStats stepStats) {
        // Seconds to milliseconds, e.g. 90.5 s gives 90500 ms; zero or negative gives an empty
        // string, so the time is left out.
        final long millis = (long) (stepStats.getEstimatedTimeRemainingInSeconds() * 1000.0);
        if (millis > 0) {
            return CPText.getElapsedTimeString(millis, false);
        } else {
            return "";
        }
    }

    /**
     * Keys get the class simple name as prefix, e.g. "cache" becomes
     * "ArchiveMaintenanceStatus.cache".
     */
    public static String getString(String key, Object... objects) {
        return CPText.getString(ArchiveMaintenanceStatus.class.getSimpleName() + "." + key, objects);
    }

}
