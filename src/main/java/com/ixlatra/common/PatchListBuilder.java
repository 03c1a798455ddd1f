package com.ixlatra.common;

/**
 * Reads the version and build number from the name of a patch file or of the folder a patch is
 * extracted into: "&lt;version&gt;[_&lt;build&gt;].&lt;suffix&gt;", for example "1440997200510_12.jar".
 */
public class PatchListBuilder {

    /**
     * @return the version, or 0 when the name does not start with one
     */
    public static long getVersionNumber(String name) {
        return parse(name, 0);
    }

    /**
     * @return the build number, or 0 when the name has none
     */
    public static long getBuildNumber(String name) {
        final int end = digitsEnd(name, 0);
        return end > 0 && end < name.length() && name.charAt(end) == '_' ? parse(name, end + 1) : 0;
    }

    /**
     * Reads the digits from start when they run up to a '_', a '.' or the end of the name.
     */
    private static long parse(String name, int start) {
        final int end = digitsEnd(name, start);
        final boolean delimited = end == name.length() || name.charAt(end) == '_' || name.charAt(end) == '.';
        if (end == start || !delimited) {
            return 0;
        }
        try {
            return Long.parseLong(name.substring(start, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int digitsEnd(String name, int start) {
        int end = start;
        while (end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        return end;
    }
}
