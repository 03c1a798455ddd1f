/*
 * Immutable, serializable snapshot of one connection-discovery state: whether a test run is in
 * progress, whether it succeeded, the address reported back, the port being tried or kept, and how
 * it was found. The discovery client builds a new instance at each step and does not change an
 * existing one.
 */
package com.ixlatra.common.net;

import java.io.Serializable;

public class ConnectionDiscoveryStatus implements Serializable {

    private static final long serialVersionUID = -6645009250987770976L;

    private final boolean running;
    private final boolean success;
    /**
     * Null until a server validation has supplied the external address.
     */
    private final String remoteAddress;
    /**
     * -1 when no port is known yet; 0 paired with NatTraversal when no port test succeeded.
     */
    private final int externalPort;
    private final ConnectionDiscoveryType type;

    public ConnectionDiscoveryStatus(boolean running, boolean success, String remoteAddress, int externalPort,
            ConnectionDiscoveryType type) {
        this.running = running;
        this.success = success;
        this.remoteAddress = remoteAddress;
        this.externalPort = externalPort;
        this.type = type;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    // OVERRIDES //////////////////////////////////////////////////////

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ConnectionTestStatusEvent[");
        buffer.append("running = ").append(this.running);
        buffer.append(", success = ").append(this.success);
        buffer.append(", remoteAddress = ").append(this.remoteAddress);
        buffer.append(", externalPort = ").append(this.externalPort);
        buffer.append(", type = ").append(this.type);
        buffer.append("]");
        return buffer.toString();
    }
}
