package com.ixlatra.common.util;

import java.text.SimpleDateFormat;

/*
 * Take a fully formatted date string and translate it into milliseconds.
 *
 * Usage: java com.ixlatra.common.util.CPVersionToLong <yyyy-MM-dd'T'HH:mm:ss:SSSZ>
 */
public class CPVersionToLong {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java " + CPVersionToLong.class.getName() + " <yyyy-MM-dd'T'HH:mm:ss:SSSZ>");
            System.exit(1);
        }
        // The pattern separates seconds from milliseconds with a colon and expects an RFC 822
        // offset such as -0600 at the end.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSZ");
        // The result is epoch milliseconds in UTC, so the same wall time with different offsets
        // gives different numbers.
        final long l = sdf.parse(args[0]).getTime();
        System.out.println("" + l);
    }
}
