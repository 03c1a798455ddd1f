/*
 * Carries a NAT swap between two peers: a NAT id, a target peer id and a source peer id. It is
 * written either as a fixed 24-byte buffer through toBytes and fromBytes or as the legacy
 * NATSwapMessage protobuf. main round-trips one message through the byte form and prints whether
 * each id survived.
 */
package com.renrilin.peer.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

public class NATSwapMessage extends NATMessage implements IProtobufSerializable {
	private static final long serialVersionUID = 7294703794532240920L;
	/**
	 * Three 8-byte longs: NAT id, target id and source id.
	 */
	private static final int MSG_LEN = 24; // number of bytes to allocate for the message
	private long sourceId;

	public NATSwapMessage() {
		super();
	}

	/**
	 * In this constructor the source comes before the target, while the byte layout puts the
	 * target before the source.
	 */
	public NATSwapMessage(long natId, long sourceId, long targetId) {
		super(natId, targetId);
		setSourceId(sourceId);
	}

	@Override
	public long getRemoteId() {
		return this.serialVersionUID;
	}

	public synchronized long getSourceId() {
		return sourceId;
	}

	public synchronized void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Reads the NAT id, then the target peer id, then the source id, the same order toBytes
		// writes. ByteBuffer is big-endian in both, so a NAT id of 1111 travels as the eight bytes
		// 00 00 00 00 00 00 04 57.
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		super.setNatId(buf.getLong());
		super.setTargetPeerId(buf.getLong());
		setSourceId(buf.getLong());
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
		buf.putLong(super.getNatId());
		buf.putLong(super.getTargetPeerId());
		buf.putLong(getSourceId());

		return buf.array();
	}

	public static void main(final String[] args) {
		// Builds natId 1111, sourceId 1234 and targetId 5678, so each of the three printed
		// comparisons reads true when the write and read orders agree.
		final NATSwapMessage msg = new NATSwapMessage(1111, 1234, 5678);
		final byte[] bytes = msg.toBytes();
		final NATSwapMessage msg2 = new NATSwapMessage();
		msg2.fromBytes(bytes);
		System.out.println("" + (msg.getNatId() == msg2.getNatId()));
		System.out.println("" + (msg.getTargetPeerId() == msg2.getTargetPeerId()));
		System.out.println("" + (msg.getSourceId() == msg2.getSourceId()));
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Accepts only the swap protobuf; fields absent from it leave the current values
		// unchanged.
		if (message != null && message instanceof LegacyMessages.NATSwapMessage) {
			LegacyMessages.NATSwapMessage incomingMessage = (LegacyMessages.NATSwapMessage) message;
			if (incomingMessage.hasNatId()) {
				setNatId(incomingMessage.getNatId());
			}
			if (incomingMessage.hasSourceId()) {
				setSourceId(incomingMessage.getSourceId());
			}
			if (incomingMessage.hasTargetPeerId()) {
				setTargetPeerId(incomingMessage.getTargetPeerId());
			}
		}
		else {
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName() +
					". The incoming protobuf message is invalid.");
		}
	}

	@Override
	public Message toProtobuf() {
		final LegacyMessages.NATSwapMessage.Builder builder = LegacyMessages.NATSwapMessage.newBuilder();
		builder.setNatId(getNatId());
		builder.setSourceId(getSourceId());
		builder.setTargetPeerId(getTargetPeerId());
		assert builder.isInitialized();
		
		return builder.build();
	}

}
