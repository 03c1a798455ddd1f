package com.renrilin.net;

import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;

public class HostAndPortUtil {
    
    /**
     * Hostname or IP address + port
     */
    public static String from(String address, int port) {
        // Null passes through as null rather than failing inside HostAndPort.
        if (address == null) {
            return null;
        }
        // Scope IDs are stripped first so "fe80::1%eth0" is formatted as "[fe80::1]:port" and not
        // rejected by HostAndPort.
        return HostAndPort.fromParts(InetAddressUtil.removeScopeId(address), port).toString();
    }
    
    /**
     * Hostname or IP address + port
     */
    public static String from(InetSocketAddress address) {
        // getHostName may trigger a reverse lookup for an address built from an IP.
        String hostName = InetAddressUtil.removeScopeId(address.getHostName());
        return from(hostName, address.getPort());
    }

    /**
     * Get a HostAndPort object and return just the host portion of it
     */
    public static String getHostText(String fullAddress) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(fullAddress));
        return hostAndPort.getHost();
    }

    /**
     * Get a HostAndPort object then replace the port with ours then return a host & port
     */
    public static String fromAddressAndPort(String address, int newPort) {
        // The port already in address is discarded; only the host portion is reused with newPort.
        String hostPortion = getHostText(InetAddressUtil.removeScopeId(address));
        return HostAndPort.fromParts(hostPortion, newPort).toString();
    }

    /**
     * True if the address string contains a port
     */
    public static boolean hasPort(String address) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(address));
        return hostAndPort.hasPort();
    }

    /**
     * Replace the host portion of the address, keeping its port
     */
    public static String swapHostPortion(String address, String newHost) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(address));
        // getPort throws if address had no port, so address must include one.
        return HostAndPort.fromParts(InetAddressUtil.removeScopeId(newHost), hostAndPort.getPort()).toString();
    }

}
