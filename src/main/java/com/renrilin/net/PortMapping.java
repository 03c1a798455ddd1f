package com.renrilin.net;

/**
 * A port mapping made on the gateway: the external port forwards to the internal one for the lifetime in seconds
 * (0 for no limit).
 */
public class PortMapping {
    private final int internalPort;
    private final int externalPort;
    private final int lifetimeSeconds;

    public PortMapping(int internalPort, int externalPort, int lifetimeSeconds) {
        this.internalPort = internalPort;
        this.externalPort = externalPort;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    public int getExternalPort() {
        return externalPort;
    }

    @Override
    public String toString() {
        return "PortMapping[internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetimeSeconds=" + lifetimeSeconds + "]";
    }
}
