/*
 * Carries a connection discovery advertisement made of a test id, an external port and a discovery
 * type, and encodes it in two forms. The raw form is a fixed 13-byte big-endian layout written by
 * toBytes and read back in the same order by fromBytes. The protobuf form maps the same three
 * fields onto LegacyMessages.ConnectionDiscoveryAdvertiseMessage and reads back only the fields
 * the incoming message has.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;

import java.nio.ByteBuffer;

public class ConnectionDiscoveryAdvertiseMessage extends Message implements IConnectionDiscoveryMessage, IProtobufSerializable {

    private static final long serialVersionUID = 5306045035026505433L;
    /**
     * 8 bytes for the long test id, 4 for the int port and 1 for the type id: 8 + 4 + 1 = 13.
     */
    private static final int MSG_LEN = 13;

    private long testId;
    private int externalPort;
    private ConnectionDiscoveryType type;

    /**
     * Leaves the fields at 0, 0 and null until fromBytes or fromProtobuf fills them.
     */
    public ConnectionDiscoveryAdvertiseMessage() {
    }

    public ConnectionDiscoveryAdvertiseMessage(long testId, int externalPort, ConnectionDiscoveryType type) {
        this.testId = testId;
        this.externalPort = externalPort;
        this.type = type;
    }

    public long getTestId() {
        return testId;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return this.type;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads in the order toBytes writes. An array shorter than 13 bytes makes ByteBuffer throw
        // BufferUnderflowException, and bytes past the 13th are ignored.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        testId = buf.getLong();
        externalPort = buf.getInt();
        type = ConnectionDiscoveryType.fromId(buf.get());
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
        buf.putLong(testId);
        buf.putInt(externalPort);
        // A null type throws NullPointerException here, while toProtobuf just leaves the field
        // out.
        buf.put(type.id());
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        // Returns the serialVersionUID constant, so the id is the same for every instance of this
        // class.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( super.toString() );
        buffer.append(", testId = ").append(testId);
        buffer.append(", externalPort = ").append(externalPort);
        buffer.append(", type = ").append(type);
        buffer.append("]");
        return buffer.toString();
    }

    /* API MESSAGES */

    @Override
    public com.google.protobuf.Message toProtobuf() {
        LegacyMessages.ConnectionDiscoveryAdvertiseMessage.Builder builder = LegacyMessages.ConnectionDiscoveryAdvertiseMessage.newBuilder();

        builder.setTestId(testId);
        builder.setExternalPort(externalPort);

        if (type != null) {
            // Matches the protobuf enum by the same numeric id the byte form stores, so both
            // encodings carry the same type value.
            builder.setConnectionDiscoveryType(LegacyStructure.ConnectionDiscoveryType.valueOf(type.id()));
        }

        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && message instanceof LegacyMessages.ConnectionDiscoveryAdvertiseMessage) {
            LegacyMessages.ConnectionDiscoveryAdvertiseMessage incomingMessage = (LegacyMessages.ConnectionDiscoveryAdvertiseMessage) message;

            // An absent field leaves the current value unchanged, so a freshly constructed object
            // keeps 0 or null for it.
            if (incomingMessage.hasTestId())
                testId = incomingMessage.getTestId();

            if (incomingMessage.hasExternalPort())
                externalPort = incomingMessage.getExternalPort();

            if (incomingMessage.hasConnectionDiscoveryType())
                type = ConnectionDiscoveryType.fromId((byte) incomingMessage.getConnectionDiscoveryType().getNumber());

            return;
        }

        // Reached for null or for any other message class.
        throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
    }
}
