/*
 * Asks for a friend, identified by an int user id, to be removed, sent as a tiny secure CPC
 * request. It converts to and from the LegacyMessages.CPCRemoveFriendMessage protobuf. toProtobuf
 * always writes the current userId, and fromProtobuf copies it back only when the incoming message
 * carries one.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCRemoveFriendMessage extends CPCTinyRequestMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = -2281140094574556792L;

    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("userId=").append(userId);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Builds a fresh protobuf with only the user id, so a default instance serializes userId 0.
     */
    public Message toProtobuf() {
        LegacyMessages.CPCRemoveFriendMessage.Builder builder = LegacyMessages.CPCRemoveFriendMessage.newBuilder();
        builder.setUserId(userId);
        // The assert runs only when the JVM has assertions enabled, so build() is what enforces
        // required fields at run time.
        assert builder.isInitialized();
        return builder.build();
    }

    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or any other protobuf type fails fast with ProtoException before any
        // field is touched.
        if (message == null || !(message instanceof LegacyMessages.CPCRemoveFriendMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCRemoveFriendMessage incoming = (LegacyMessages.CPCRemoveFriendMessage) message;
        // When the field is absent, userId keeps its current value, which is 0 on a no-argument
        // instance.
        if (incoming.hasUserId()) {
            userId = incoming.getUserId();
        }
    }

}
