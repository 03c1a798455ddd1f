/*
 * Peer message holding a target guid and a port in a fixed 12-byte big-endian layout, with the
 * long guid first and the int port second. toBytes and fromBytes mirror each other.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCInviteRequestMessage extends PeerMessage implements ICPCMessage, ISecureMessage {

    private static final long serialVersionUID = 7485006959805720588L;
    /**
     * Made up of 8 bytes for the long guid plus 4 for the int port.
     */
    private static final int MSG_LEN = 12;
    private long targetGuid;
    private int port;

    public CPCInviteRequestMessage() {
        // framework
    }

    public CPCInviteRequestMessage(long targetGuid, int port) {
        this.targetGuid = targetGuid;
        this.port = port;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.targetGuid = b.getLong();
        // Bytes past the first 12 are ignored, and fewer than 12 raise BufferUnderflowException.
        this.port = b.getInt();
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.targetGuid);
        b.putInt(this.port);
        return b.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
