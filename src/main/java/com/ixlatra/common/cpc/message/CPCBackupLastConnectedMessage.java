/*
 * Peer message carrying one target GUID as a long, encoded as exactly 8 bytes by toBytes and
 * decoded by fromBytes.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCBackupLastConnectedMessage extends PeerMessage implements ICPCMessage {

	private static final long serialVersionUID = 3590438778707931099L;

	private long targetGuid;

    public CPCBackupLastConnectedMessage() {
	}

    public CPCBackupLastConnectedMessage(final long targetGuid) {
    	this.targetGuid = targetGuid;
    }

	public void fromBytes(final byte[] bytes) {
    	final ByteBuffer b = ByteBuffer.wrap(bytes);
    	// Reads the first 8 bytes in big-endian order, ByteBuffer's default, so 1 arrives as seven
    	// zero bytes then 0x01; fewer than 8 bytes throws BufferUnderflowException, and extra
    	// bytes are ignored.
    	targetGuid = b.getLong();
    }

	public byte[] toBytes() {
		final ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(targetGuid);
		return b.array();
	}

	public long getTargetGuid() {
		return targetGuid;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
