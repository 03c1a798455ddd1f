/*
 * Stand-in for the UPnP library's Internet Gateway Device, which no registry serves. A gateway is
 * a device on the network; this stand-in finds none, so port mapping through UPnP is never used.
 */
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.net.NetworkInterface;

import net.sbbi.upnp.messages.UPNPResponseException;

public class InternetGatewayDevice {

    private InternetGatewayDevice() {
    }

    /**
     * Searches the network for gateways; the stand-in finds none and returns null.
     */
    public static InternetGatewayDevice[] getDevices(int timeout, int ttl, int mx, NetworkInterface ni) throws IOException {
        return null;
    }

    public String getExternalIPAddress() throws IOException, UPNPResponseException {
        throw new IOException("No gateway device");
    }

    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
            String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
        throw new IOException("No gateway device");
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        throw new IOException("No gateway device");
    }
}
