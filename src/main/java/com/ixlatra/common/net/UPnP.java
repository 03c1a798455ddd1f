/*
 * Maps ports through a UPnP Internet Gateway Device found with the sbbi library and asks that
 * device for the external IP address. The gateway is found lazily and then cached. Each public
 * call goes through discoverGateway, which probes the cached device and searches again if the
 * probe throws. The search runs on the interface of the configured local address, or of the local
 * host address when none is set or a loopback address is given. If no interface is found, the
 * gateway stays null and callers return null or do nothing.
 */
package com.ixlatra.common.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.PortMapping;

import java.net.InetAddress;
import java.net.NetworkInterface;

import net.sbbi.upnp.impls.InternetGatewayDevice;

/**
 * A port mapper based on UPnP's Internet Gateway Device Protocol (IGD).
 */
public class UPnP {

    private static final Logger log = LoggerFactory.getLogger(UPnP.class);

    private final String localAddress; // Can be null, to accept defaults.
    private InternetGatewayDevice gateway;

    public UPnP(String localAddress) throws Exception {
        this.localAddress = localAddress;
    }

    private InternetGatewayDevice discoverGateway() throws Exception {
        if (gateway != null) {
            // Have we been here before
            try {
                // Only whether this call throws matters; its result is ignored.
                gateway.getExternalIPAddress();
            } catch (Exception e) {
                // Gateway appears stale, so rediscover!
                log.info(msg("Gateway is stale, rediscover"));
                gateway = null;
            }
        }
        if (gateway == null) {
            InetAddress addr = localAddress != null ? InetAddress.getByName(localAddress) : null;
            if (addr == null || addr.isLoopbackAddress()) {
                // Fall back to the local host's address.
                String localHostIP = InetAddress.getLocalHost().getHostAddress();
                addr = InetAddress.getByName(localHostIP);
            }
            NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
            // With no interface for the address, the gateway stays null and the search ends
            // without an error.
            if (ni != null) {
                int timeout = 5000;
                // The first device found is kept. Finding none throws, with the address and
                // interface name in the message.
                InternetGatewayDevice[] gateways = InternetGatewayDevice.getDevices(timeout, 4, 3, ni);
                if (gateways == null || gateways.length <= 0) {
                    throw new Exception("Failed to located InternetGatewayDevice. addr=" + addr + ", ni.name=" + ni.getName());
                } else {
                    gateway = gateways[0];
                    log.info(msg("Found an InternetGatewayDevice"));
                }
            }
        }
        return gateway;
    }

    public String getExternalAddress() throws Exception {
        String extAddr = null;
        InternetGatewayDevice gateway = discoverGateway();
        if (gateway != null) {
            return gateway.getExternalIPAddress();
        }
        return extAddr;
    }

    public PortMapping createPortMapping(int internalPort, int externalPort, int lifetimeSeconds) throws Exception {
        PortMapping mapping = null;
        InternetGatewayDevice gateway = discoverGateway();
        if (gateway != null) {
            // The mapping points at the local host's address whatever localAddress was configured.
            String localHostIP = InetAddress.getLocalHost().getHostAddress();
            boolean mapped = gateway.addPortMapping("Backup", null, internalPort, externalPort, localHostIP, lifetimeSeconds, "TCP");
            if (mapped) {
                // The gateway call only reports success, so the PortMapping records the requested
                // ports and lifetime.
                mapping = new PortMapping(internalPort, externalPort, lifetimeSeconds);
            }
        }
        return mapping;
    }

    /**
     * A mapping is removed by its external port, and failures are only logged.
     */
    public void deletePortMapping(int externalPort) {
        try {
            InternetGatewayDevice gateway = discoverGateway();
            if (gateway != null) {
                boolean unmapped = gateway.deletePortMapping(null, externalPort, "TCP");
                if (!unmapped) {
                    log.info(msg("Failed to unmap externalPort=" + externalPort));
                }
            }
        } catch (Exception e) {
            log.warn(msg("Exception deleting port mapping - externalPort=" + externalPort + ", " + e));
        }
    }

    private String msg(String m) {
        // Adding toString puts localAddress and the cached gateway in every log line.
        return "UPnP:: " + m + ", " + this;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPnP[");
        buffer.append("localAddress = ").append(localAddress);
        buffer.append(", gateway = ").append(gateway);
        buffer.append("]");
        return buffer.toString();
    }

}
