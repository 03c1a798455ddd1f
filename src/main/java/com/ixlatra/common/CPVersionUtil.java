package com.ixlatra.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats version numbers, which are times in milliseconds. The default form is the one that
 * com.ixlatra.common.util.CPVersionToLong reads back.
 */
public final class CPVersionUtil {

    private static final String VERSION_FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";

    private CPVersionUtil() {
    }

    /**
     * For example 1244688987125 (2009-06-11T02:56:27:125+0000) in UTC.
     */
    public static String asString(long version) {
        return version + " (" + getVersionAsString(version, VERSION_FORMAT) + ")";
    }

    public static String getVersionAsString(long version, String format) {
        return new SimpleDateFormat(format).format(new Date(version));
    }
}
