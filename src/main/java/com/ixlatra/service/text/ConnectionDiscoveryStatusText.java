/*
 * Turns a connection discovery status into a localized status line, falling back to a "not
 * available" text. main prints the line for an idle status and for each discovery type while
 * running and after success, for a manual visual check.
 */
package com.ixlatra.service.text;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.net.ConnectionDiscoveryType;
import com.ixlatra.service.CPText;
import com.renrilin.utils.Formatter;

public class ConnectionDiscoveryStatusText {

    /**
     * Null, or neither running nor successful, gives "notAvailable". Running wins over success.
     * The type label key is "type." plus the enum name, e.g. "type.UPnP".
     */
    public static String getStatusLine(ConnectionDiscoveryStatus status) {
        String result = getString("notAvailable");
        if (status != null) {
            final boolean running = status.isRunning();
            final boolean success = status.isSuccess();
            if (running || success) {
                final String statusText = running ? getString("running") : getString("success");
                final ConnectionDiscoveryType type = status.getType();
                final String typeText = getString("type." + type);
                result = getString("statusLine", typeText, statusText);
            }
        }
        return result;
    }

    public static String getString(String key, Object... objects) {
        return CPText.getString(ConnectionDiscoveryStatusText.class.getSimpleName() + "." + key, objects);
    }

    /**
     * Prints results only and asserts nothing; each line has to be read by eye.
     */
    public static void main(String[] args) {
        test(false, false, ConnectionDiscoveryType.Unknown);
        test(true, false, ConnectionDiscoveryType.Unknown);
        test(true, false, ConnectionDiscoveryType.Listen);
        test(true, false, ConnectionDiscoveryType.UPnP);
        test(true, false, ConnectionDiscoveryType.NatPMP);
        test(true, false, ConnectionDiscoveryType.NatTraversal);
        test(false, true, ConnectionDiscoveryType.Unknown);
        test(false, true, ConnectionDiscoveryType.Listen);
        test(false, true, ConnectionDiscoveryType.UPnP);
        test(false, true, ConnectionDiscoveryType.NatPMP);
        test(false, true, ConnectionDiscoveryType.NatTraversal);
    }

    private static void test(boolean running, boolean success, ConnectionDiscoveryType type) {
        // Address and port are fixed sample values; getStatusLine reads only running, success and
        // type.
        final ConnectionDiscoveryStatus test = new ConnectionDiscoveryStatus(running, success, "1.1.1.1", 3434, type);
        final String statusLine = getStatusLine(test);
        // Pads the status description to 127 characters so the statusLine parts line up in a
        // column.
        System.out.println(Formatter.padRight(test + ":", 127) + "statusLine=" + statusLine);
    }

}
