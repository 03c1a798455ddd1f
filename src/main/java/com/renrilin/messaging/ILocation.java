package com.renrilin.messaging;

/**
 * A network location: a host and a port.
 */
public interface ILocation {

    String getAddress();

    int getPort();

    /**
     * @return host:port
     */
    String getFullAddress();
}
