/*
 * Carries a NAT invite: a NAT id and target peer id from NATMessage, plus a peer's public
 * PeerLocation. Incoming data is read either from a fixed byte layout in fromBytes or from the
 * legacy NATInviteMessage protobuf. Outgoing data goes only through toProtobuf, since toBytes
 * always throws. Subclasses reach the location through the getter and setter.
 */
package com.renrilin.peer.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Unsigned;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class NATInviteMessage extends NATMessage implements IProtobufSerializable {
	private static final long serialVersionUID = 4502322564233256836L;

	private PeerLocation publicLocation;

	public NATInviteMessage() {
		super();
		// The no-argument constructor starts with an empty location, while the other constructor
		// stores whatever is passed, null included.
		publicLocation = new PeerLocation();
	}

	public NATInviteMessage(long natId, long targetPeerId, PeerLocation ipl) {
		super(natId, targetPeerId);
		this.publicLocation = ipl;
	}

	public PeerLocation getPublicLocation() {
		return publicLocation;
	}

	public void setPublicLocation(PeerLocation location) {
		this.publicLocation = location;
	}

	@Deprecated
	@Override
	public void fromBytes(byte[] bytes) {
		// Reads a big-endian layout of 30 bytes: NAT id, target peer id and the location's peer id
		// as 8-byte longs, then a 4-byte IPv4 address and a 2-byte port. Shorter input makes
		// ByteBuffer throw BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		super.setNatId(buf.getLong());
		super.setTargetPeerId(buf.getLong());
		long peerId = buf.getLong();
		byte[] addr = new byte[4];
		buf.get(addr);
		String address;
		try {
			// An address that cannot be built is reported as a DebugRuntimeException that carries
			// the raw address bytes.
			address = InetAddressUtil.getAddressString(addr);
		}
		catch (UnknownHostException e) {
			throw new DebugRuntimeException("Error building {} address in fromBytes. addr bytes = {}", this.getClass()
					.getName(), addr);
		}
		// The port is read as a signed short and passed through Unsigned.fromUnsignedShort, and
		// the new location replaces any previous one.
		int port = Unsigned.fromUnsignedShort(buf.getShort());
		publicLocation = new PeerLocation(peerId, address, port);
	}

	@Deprecated
	@Override
	public byte[] toBytes() {
		// Always throws, so this message can only be sent as protobuf.
		throw new UnsupportedOperationException("Server should not serizlize legacy NATInviteMessage");
	}

	@Override
	public long getRemoteId() {
		return this.serialVersionUID;
	}

	@Override
	public String toString() {
		// String concatenation prints "null" when no location is set.
		return super.toString() + publicLocation;
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message != null && message instanceof LegacyMessages.NATInviteMessage) {
			LegacyMessages.NATInviteMessage incomingMessage = (LegacyMessages.NATInviteMessage) message;
			if (incomingMessage.hasNatId()) {
				setNatId(incomingMessage.getNatId());
			}
			if (incomingMessage.hasTargetPeerId()) {
				setTargetPeerId(incomingMessage.getTargetPeerId());
			}
			if (incomingMessage.hasPeerLocation()) {
				PeerLocation p = new PeerLocation();
				p.fromProtobuf(incomingMessage.getPeerLocation());
				setPublicLocation(p);
			}
		}
		else {
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName() +
					". The incoming protobuf message is invalid.");			
		}
	}

	@Override
	public Message toProtobuf() {
		final LegacyMessages.NATInviteMessage.Builder builder = LegacyMessages.NATInviteMessage.newBuilder();
		builder.setNatId(getNatId());
		// A null location is left out, so the built protobuf then has no peer location.
		if (publicLocation != null) {
			builder.setPeerLocation((CoreStructure.PeerLocation) publicLocation.toProtobuf());
		}
		builder.setTargetPeerId(getTargetPeerId());
		assert builder.isInitialized();
		
		return builder.build();
	}
}
