/*
 * Acts as a NAT-PMP client that sends small UDP requests to a router on a site-local address and
 * parses the fixed-size replies. getExternalAddress and mapPort build the request bytes and pass
 * them to sendMsg. sendMsg opens a socket for each call, sends the request once, polls for a reply
 * with growing pauses, and rejects replies with the wrong version byte. A router error result
 * gives null. With no reply, getExternalAddress returns null while mapPort throws IOException. The
 * only state kept between calls is the router address.
 */
package com.ixlatra.common.net;

import com.renrilin.io.Unsigned;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.PortMapping;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * NAT Port Mapping Protocol client talking to the router over UDP.
 */
public class NatPMP {

    private static final Logger log = LoggerFactory.getLogger(NatPMP.class);

    /**
     * These values go in request byte 1. The router answers with the opcode plus 128, which
     * mapPort checks.
     */
    private interface OpCode {
        byte EXT_ADDR = 0;
        byte TCP_MAPPING = 2;
    }

    /**
     * These are read from response bytes 2–3, and only SUCCESS is tested.
     */
    interface ResultCode {
        byte SUCCESS = 0;
        byte UNSUPPORTED_VER = 1;
        byte NOT_AUTHORIZIED = 2;
        byte NETWORK_FAILURE = 3;
        byte OUT_OF_RSRCS = 4;
        byte UNSUPPORTED_OP = 5;
    }

    private static final byte VERSION = 0;
    private static final int DEVICE_PORT = 5351;
    /**
     * MSG_DELAY is both the per-receive socket timeout and the first pause after a timeout, in
     * milliseconds. MAX_WAIT caps the retry loop whatever wait a caller passes.
     */
    private static final int MSG_DELAY = 250;
    private static final int MAX_WAIT = 64000;

    private final InetAddress routerAddr;

    public NatPMP(InetAddress routerAddr) throws Exception {
        // NatPMP should be used only for site local addresses.
        if (!routerAddr.isSiteLocalAddress()) {
            log.warn("NapPMP:: Only for site local addresses. routerAddr={}", routerAddr);
            throw new Exception();
        }
        this.routerAddr = routerAddr;
    }

    public String getExternalAddress() throws PortUnreachableException, Exception {
        String extAddr = null;
        byte[] request = new byte[] { VERSION, OpCode.EXT_ADDR };
        byte[] response = new byte[12];
        // Null is returned both when nothing arrives within 5 seconds and when the result code
        // isn't SUCCESS.
        boolean rcvd = sendMsg(request, response, 5000);
        if (rcvd) {
            // The reply holds a version byte, an opcode byte, a 16-bit result, a 32-bit seconds
            // value at offset 4 (logged as uptime) and a 4-byte IPv4 address at offsets 8–11.
            int resultCode = Unsigned.fromUnsignedShort(response, 2);
            if (resultCode != ResultCode.SUCCESS) {
                log.info(msg("getExternalAddress: ERROR! resultCode=" + resultCode));
            } else {
                long mappingUptime = Unsigned.fromUnsignedInt(response, 4);
                byte[] addrBytes = Arrays.copyOfRange(response, 8, 12);
                extAddr = InetAddressUtil.getAddress(addrBytes).getHostAddress();
                log.info(msg("getExternalAddress: extAddr=" + extAddr + ", mappingUptime=" + mappingUptime));
            }
        }
        return extAddr;
    }

    public PortMapping createPortMapping(int internalPort, int externalPort, int lifetimeSeconds) throws PortUnreachableException, Exception {
        return mapPort(true, internalPort, externalPort, lifetimeSeconds);
    }

    /**
     * Deletion sends external port 0 and lifetime 0. Failures are only logged and never reach the
     * caller.
     */
    public void deletePortMapping(int internalPort) {
        try {
            mapPort(false, internalPort, 0, 0);
        } catch (PortUnreachableException e) {
            log.info(msg(" PortUnreachableException when deleting mapping - internalPort=" + internalPort + ", " + e));
        } catch (Exception e) {
            log.warn(msg(" Exception when deleting mapping - internalPort=" + internalPort + ", " + e));
        }
    }

    private PortMapping mapPort(boolean create, int internalPort, int externalPort, int lifetimeSeconds) throws PortUnreachableException,
        Exception {
        PortMapping mapping = null;
        // Both branches choose TCP_MAPPING, so create and delete differ only in the ports and
        // lifetime sent and in the timeout.
        byte opCode = create ? OpCode.TCP_MAPPING : OpCode.TCP_MAPPING; // Only support mapping TCP connections.
        byte[] internal = Unsigned.toUnsignedShortArray(internalPort);
        byte[] external = Unsigned.toUnsignedShortArray(externalPort);
        byte[] lifetime = Unsigned.toUnsignedIntArray(lifetimeSeconds);

        // Request layout: version, opcode, two reserved bytes, internal port, suggested external port,
        // requested lifetime in seconds.
        byte[] request = new byte[12];
        request[0] = VERSION;
        request[1] = opCode;
        request[2] = 0;
        request[3] = 0;
        request[4] = internal[0];
        request[5] = internal[1];
        request[6] = external[0];
        request[7] = external[1];
        for (int i = 0; i < 4; i++) {
            request[8 + i] = lifetime[i];
        }
        if (log.isTraceEnabled()) {
            log.trace(msg("mapPort(" + create + "): Attempting port mapping internalPort=" + internalPort + ", externalPort=" + externalPort
                + ", lifetimeSeconds=" + lifetimeSeconds));
        }
        byte[] response = new byte[16];
        // A delete waits 1 second for a reply and a create waits 5 seconds.
        boolean rcvd = sendMsg(request, response, create ? 5000 : 1000);
        if (!rcvd) {
            throw new IOException(msg("mapPort(" + create + "): No response from router! internalPort=" + internalPort + ", externalPort=" + externalPort
                + ", lifetime=" + lifetimeSeconds));
        }
        int resultCode = Unsigned.fromUnsignedShort(response, 2);
        // An error result is logged and leaves mapping null, which is then returned instead of
        // thrown.
        if (resultCode != ResultCode.SUCCESS) {
            log.info(msg("mapPort(" + create + "): resultCode ERROR! resultCode=" + resultCode));
        } else if (create) {
            short responseOpCode = Unsigned.fromUnsignedByte(response, 1);
            // For a TCP request (opcode 2) the expected reply opcode is 130.
            if (responseOpCode != 128 + opCode) {
                log.info(msg("mapPort(" + create + "): responseOpCode ERROR! responseOpCode=" + responseOpCode));
            } else {
                // The mapping records the external port and lifetime the router granted, which can
                // differ from the ones asked for. Reply offsets 10–11 hold the port and 12–15 the
                // lifetime.
                int responseExternalPort = Unsigned.fromUnsignedShort(response, 10);
                // The cast keeps the low 32 bits, so a lifetime above Integer.MAX_VALUE becomes
                // negative.
                int responseLifetime = (int) Unsigned.fromUnsignedInt(response, 12);
                mapping = new PortMapping(internalPort, responseExternalPort, responseLifetime);
                log.info(msg("mapPort(" + create + "): internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetime=" + lifetimeSeconds + ", mapping="
                    + mapping));
            }
        }
        return mapping;
    }

    /**
     * Uses the UDP protocol on the well known port.
     */
    private boolean sendMsg(byte[] request, byte[] response, long wait) throws PortUnreachableException, Exception {
        boolean rcvd = false;
        DatagramPacket recPkt = new DatagramPacket(response, response.length);
        // A fresh socket is used for each call, and the finally block closes it even when send or
        // receive throws.
        DatagramSocket ds = new DatagramSocket();
        try {
            // Connecting means only datagrams from the router's port are received.
            ds.connect(routerAddr, DEVICE_PORT);
            ds.setSoTimeout(MSG_DELAY);
            ds.send(new DatagramPacket(request, request.length));
            int delay = MSG_DELAY;
            // The pause triples after each timeout: 250, 750, 2250, 6750. With wait 5000 there are
            // three receive attempts (delays 250, 750 and 2250), then 6750 ends the loop. With
            // wait 1000 there are two. The request is never resent.
            while (!rcvd && delay < wait && delay < MAX_WAIT) {
                try {
                    ds.receive(recPkt);
                    rcvd = true;
                } catch (SocketTimeoutException ste) {
                    ThreadUtils.delay(delay);
                    delay += (2 * delay);
                }
            }
            if (rcvd) {
                // Validate the protocol version from the response
                short version = Unsigned.fromUnsignedByte(response, 0);
                if (version != VERSION) {
                    log.info(msg("sendMsg: Invalid protocol version=" + version));
                    rcvd = false;
                }
            }
        } finally {
            ds.close();
        }
        return rcvd;
    }

    /**
     * Every log line gets a prefix and the router address.
     */
    private String msg(String m) {
        return "NapPMP::" + m + ", routerAddr=" + routerAddr;
    }

}
