/*
 * Peer message holding a source guid, a raw address and a port, encoded by hand as bytes. toBytes
 * lays out an 8-byte long, then the address bytes, then a 4-byte int. fromBytes reads them back,
 * inferring the address length from what remains.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCInviteMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = 1413490283152210177L;

    private long sourceGuid;
    private byte[] address; // network ip address
    private int port;

    public CPCInviteMessage() {
        // framework
    }

    public CPCInviteMessage(long sourceGuid, byte[] address, int port) {
        this.sourceGuid = sourceGuid;
        this.address = address;
        this.port = port;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.sourceGuid = b.getLong();
        // The address has no length prefix, so its size is everything between the leading 8-byte
        // guid and the trailing 4-byte port. For example, a 16-byte array gives a 4-byte address.
        final int addrLength = b.remaining() - 4; // 4 == int
        this.address = new byte[addrLength];
        b.get(address);
        this.port = b.getInt();
    }

    @Override
    public byte[] toBytes() {
        // For example, a 4-byte address gives 8 + 4 + 4 = 16 bytes.
        final int len = 8 + this.address.length + 4; // long + length + int
        // ByteBuffer is big-endian by default, and fromBytes reads with the same default order.
        final ByteBuffer b = ByteBuffer.allocate(len);
        b.putLong(this.sourceGuid);
        b.put(this.address);
        b.putInt(this.port);
        return b.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
