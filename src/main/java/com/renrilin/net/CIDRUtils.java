package com.renrilin.net;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A network in CIDR notation, for example 192.168.1.0/24 or fe80::/10, and the test whether an address lies in it.
 */
public class CIDRUtils {
    private final int prefixLength;
    private final int addressBits;
    private final BigInteger network;

    /**
     * @throws IllegalArgumentException when the text is not an IP address followed by "/" and a prefix length.
     */
    public CIDRUtils(String cidr) {
        int slash = cidr.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Not in CIDR notation: " + cidr);
        }
        byte[] address = InetAddresses.forString(cidr.substring(0, slash)).getAddress();
        addressBits = address.length * 8;
        prefixLength = Integer.parseInt(cidr.substring(slash + 1));
        if (prefixLength < 0 || prefixLength > addressBits) {
            throw new IllegalArgumentException("Invalid prefix length: " + cidr);
        }
        network = new BigInteger(1, address).shiftRight(addressBits - prefixLength);
    }

    /**
     * @return true if the address is of the same kind (IPv4 or IPv6) as the network and lies in it.
     */
    public boolean isInRange(String ipAddress) throws UnknownHostException {
        byte[] address = InetAddress.getByName(ipAddress).getAddress();
        return address.length * 8 == addressBits && new BigInteger(1, address).shiftRight(addressBits - prefixLength).equals(network);
    }
}
