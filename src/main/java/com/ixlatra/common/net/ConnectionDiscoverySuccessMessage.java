/*
 * Message that confirms a chosen external port and discovery type to the server. It reuses the
 * advertise message's fields with a test id of 0. It serializes by nesting the parent's protobuf
 * inside its own wrapper message, and deserializing unwraps that message and hands it back to the
 * parent.
 */
package com.ixlatra.common.net;

import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public final class ConnectionDiscoverySuccessMessage extends ConnectionDiscoveryAdvertiseMessage {

    private static final long serialVersionUID = 5837379679682888562L;

    public ConnectionDiscoverySuccessMessage() {
    }

    public ConnectionDiscoverySuccessMessage(int externalPort, ConnectionDiscoveryType type) {
        super(0L, externalPort, type);
        // test id doesn't matter
    }

    @Override
    public long getRemoteId() {
        // The serial version UID also serves as this message's remote type id, which sets it apart
        // from the parent advertise message.
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.ConnectionDiscoverySuccessMessage.Builder builder = LegacyMessages.ConnectionDiscoverySuccessMessage.newBuilder();

        // The cast holds only while the parent's toProtobuf returns the advertise protobuf type;
        // any other type would throw ClassCastException here.
        builder.setConnectionDiscoveryAdvertiseMessage((LegacyMessages.ConnectionDiscoveryAdvertiseMessage) super.toProtobuf());

        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null, or any protobuf that is not the success wrapper, is rejected with ProtoException
        // before the cast.
        if (message == null || !(message instanceof LegacyMessages.ConnectionDiscoverySuccessMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
        }
        final LegacyMessages.ConnectionDiscoverySuccessMessage incomingMessage = (LegacyMessages.ConnectionDiscoverySuccessMessage) message;

        // When no nested advertise message is present, the inherited fields are left as they are.
        if (incomingMessage.hasConnectionDiscoveryAdvertiseMessage()) {
            super.fromProtobuf(incomingMessage.getConnectionDiscoveryAdvertiseMessage());
        }
    }
}
