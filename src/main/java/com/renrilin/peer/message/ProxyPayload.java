/*
 * Carries a single 16-bit payload id, which toBytes writes as two big-endian bytes and fromBytes
 * reads back.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.EmptyMessage;

import java.nio.ByteBuffer;

public class ProxyPayload extends EmptyMessage {
	private static final long serialVersionUID = 4051681850130135945L;

	private short payloadId;

	public ProxyPayload() {
		super();
	}

	public ProxyPayload(short payloadId) {
		super();
		this.payloadId = payloadId;
	}

	public short getPayloadId() {
		return payloadId;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		// Only the first two bytes are read; fewer than two make ByteBuffer throw
		// BufferUnderflowException. For example, the bytes 01 02 give payload id 258.
		payloadId = buf.getShort();
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort(payloadId);
		return buf.array();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return "ProxyPayload [payloadId=" + payloadId + "]";
	}
}
