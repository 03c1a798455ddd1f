/*
 * Lists the ways an external port can be found, each with a one-byte wire id. fromId maps a byte
 * back to its constant and throws RuntimeException for any other byte.
 */
package com.ixlatra.common.net;

public enum ConnectionDiscoveryType {
    Unknown(-1),
    Listen(0),
    UPnP(1),
    NatPMP(2),
    NatTraversal(3);

    private final byte id;

    private ConnectionDiscoveryType(int id) {
        // All ids from -1 to 3 fit in a byte, so the cast keeps them exact.
        this.id = (byte) id;
    }

    public byte id() {
        return id;
    }

    public static ConnectionDiscoveryType fromId(byte id) {
        if (id == Unknown.id) {
            return Unknown;
        } else if (id == Listen.id) {
            return Listen;
        } else if (id == UPnP.id) {
            return UPnP;
        } else if (id == NatPMP.id) {
            return NatPMP;
        } else if (id == NatTraversal.id) {
            return NatTraversal;
        }
        throw new RuntimeException("Invalid ConnectionDiscoveryType id=" + id);
    }

}
