/*
 * Holds shared port values that mark an unknown port and NAT traversal.
 */
package com.ixlatra.common.net;

public interface IConnectionDiscovery {

    public static final int PORT_UNKNOWN = -1;
    public static final int PORT_NAT_TRAVERSAL = 0;

}
