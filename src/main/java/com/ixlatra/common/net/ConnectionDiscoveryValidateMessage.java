/*
 * Carries a connection-discovery check as a test id, a peer id, a discovery type and raw address
 * bytes. It has two wire forms: a fixed binary layout read and written by fromBytes and toBytes,
 * and a legacy protobuf form read and written by toProtobuf and fromProtobuf. The no-argument
 * constructor leaves every field at its default until one of the from methods fills it in.
 * getAddress hands back the stored array itself, so a change made through it also changes the
 * message.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public final class ConnectionDiscoveryValidateMessage extends Message implements IConnectionDiscoveryMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = 4785144479057279249L;
    @VisibleForTesting
    public final static short REMOTE_ID = (short) 0x7911;

    private long testId;
    private long peerId;
    private ConnectionDiscoveryType type;
    private byte[] address;

    // Used when deserializing
    public ConnectionDiscoveryValidateMessage() {
        super();
    }

    public ConnectionDiscoveryValidateMessage(long testId, long peerId, ConnectionDiscoveryType type, byte[] address) {
        super();
        this.testId = testId;
        this.peerId = peerId;
        this.type = type;
        this.address = address;
    }

    public long getTestId() {
        return testId;
    }

    public long getPeerId() {
        return peerId;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    public byte[] getAddress() {
        return address;
    }

    // Message overrides

    @Override
    @Deprecated
    public void fromBytes(byte[] bytes) {
        // The layout is an 8-byte testId, an 8-byte peerId and one type byte, and everything left
        // over is the address. ByteBuffer reads big-endian by default. For example, a 21-byte
        // input yields a 4-byte address. Input shorter than 17 bytes throws
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        testId = buf.getLong();
        peerId = buf.getLong();
        type = ConnectionDiscoveryType.fromId(buf.get());
        address = new byte[buf.remaining()];
        buf.get(address);
    }

    @Override
    @Deprecated
    public byte[] toBytes() {
        // 17 is two 8-byte longs plus the one type byte, so a 4-byte address gives a 21-byte
        // array. Unlike toProtobuf, this path needs both type and address to be non-null.
        int len = 17 + address.length;
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.putLong(testId);
        buf.putLong(peerId);
        buf.put(type.id());
        buf.put(address);
        return buf.array();
    }

    // IMessage Implementation

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", testId = ").append(testId);
        buffer.append(", peerId = ").append(peerId);
        buffer.append(", type = ").append(type);
        buffer.append(", address = ");
        // If the address bytes can't be turned into text, a placeholder is appended so that
        // toString itself never throws for a bad address.
        try {
            buffer.append(InetAddressUtil.getAddressString(address));
        } catch (UnknownHostException e) {
            buffer.append("ERROR CONVERTING");
        }
        buffer.append("]");
        return buffer.toString();
    }

    // IProtobufSerializable Implementation

    @Override
    public com.google.protobuf.Message toProtobuf() {
        LegacyMessages.ConnectionDiscoveryValidateMessage.Builder builder = LegacyMessages.ConnectionDiscoveryValidateMessage.newBuilder();
        builder.setTestId(testId);
        builder.setPeerId(peerId);
        // Type and address are optional fields here. A null one is left unset, so fromProtobuf on
        // the other side keeps that field's previous value.
        if (type != null) {
            builder.setConnectionDiscoveryType(LegacyStructure.ConnectionDiscoveryType.valueOf(type.id()));
        }
        if (address != null) {
            builder.setAddress(ByteString.copyFrom(address));
        }
        // This check only runs when the JVM has assertions enabled.
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Fields missing from the incoming message keep their current values. A null message or
        // any other message type raises ProtoException.
        if (message != null && message instanceof LegacyMessages.ConnectionDiscoveryValidateMessage) {
            final LegacyMessages.ConnectionDiscoveryValidateMessage incomingMessage = (LegacyMessages.ConnectionDiscoveryValidateMessage) message;
            if (incomingMessage.hasTestId()) {
                this.testId = incomingMessage.getTestId();
            }
            if (incomingMessage.hasPeerId()) {
                this.peerId = incomingMessage.getPeerId();
            }
            if (incomingMessage.hasAddress()) {
                this.address = incomingMessage.getAddress().toByteArray();
            }
            if (incomingMessage.hasConnectionDiscoveryType()) {
                // The protobuf enum number is turned back through the same byte id that toProtobuf
                // wrote with type.id().
                this.type = ConnectionDiscoveryType.fromId((byte) incomingMessage.getConnectionDiscoveryType().getNumber());
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
        }
    }

}
