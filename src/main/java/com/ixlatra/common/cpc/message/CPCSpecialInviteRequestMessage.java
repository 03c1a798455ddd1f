/*
 * Uses the same 8-byte layout as the special invite message but carries a target id: toBytes
 * writes the long big-endian into a MSG_LEN buffer and fromBytes reads it back.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCSpecialInviteRequestMessage extends PeerMessage implements ICPCMessage, ISecureMessage {

    private static final long serialVersionUID = -7688589648583920952L;

    private static final int MSG_LEN = Long.SIZE / Byte.SIZE;

    private long targetGuid;

    public CPCSpecialInviteRequestMessage() {
    }

    public CPCSpecialInviteRequestMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Fewer than 8 bytes throws BufferUnderflowException, and bytes past the eighth are not
        // read.
        ByteBuffer b = ByteBuffer.wrap(bytes);
        targetGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(targetGuid);
        return b.array();
    }

    @Override
    public long getRemoteId() {
        // Returns the same constant as serialVersionUID.
        return -7688589648583920952L;
    }

}
