/*
 * Maps out-of-space stats to localized reason text keyed "OutOfSpaceReason." plus the reason; null
 * stats give an empty string.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;

public class OutOfSpaceReason {

    public static String getReasonText(OutOfSpaceStats stats) {
        String result = "";
        if (stats != null) {
            result = CPText.getString(OutOfSpaceReason.class.getSimpleName() + "." + stats.getReason());
        }
        return result;
    }

}
