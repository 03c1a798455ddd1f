/*
 * Sends a single source id between peers as a fixed 8-byte payload; toBytes writes it and
 * fromBytes reads it back, both in ByteBuffer's default big-endian order.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCSpecialInviteMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = -415790305998295530L;

    /**
     * Long.SIZE / Byte.SIZE = 64 / 8 = 8 bytes, exactly one long.
     */
    private static final int MSG_LEN = Long.SIZE / Byte.SIZE;

    private long sourceGuid;

    public CPCSpecialInviteMessage() {
    }

    public CPCSpecialInviteMessage(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads the first 8 bytes; a shorter array throws BufferUnderflowException, and any bytes
        // after the eighth are ignored.
        ByteBuffer b = ByteBuffer.wrap(bytes);
        sourceGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(sourceGuid);
        return b.array();
    }

    @Override
    public long getRemoteId() {
        return -415790305998295530L;
    }

}
