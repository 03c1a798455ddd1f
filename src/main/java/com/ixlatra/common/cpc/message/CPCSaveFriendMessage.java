/*
 * Request to save a friend User, with copying between instances and conversion to and from the
 * legacy protobuf message. A null user is encoded by leaving out the field. Decoding a message
 * without that field keeps whatever user was already set.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCSaveFriendMessage extends CPCRequestMessage implements IProtobufSerializable {
    private static final long serialVersionUID = 5809491473380497518L;

    private User user;

    public CPCSaveFriendMessage() {
        super();
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return this.user;
    }

    @Override
    public void fromObject(Object o) {
        // Shares the source's User reference; a source of another type throws ClassCastException.
        CPCSaveFriendMessage msg = (CPCSaveFriendMessage) o;
        this.user = msg.user;
    }

    @Override
    public long getRemoteId() {
        return CPCSaveFriendMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        // A null user prints as "null" between the brackets.
        buffer.append(this.getUser());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSaveFriendMessage.Builder saveFriendMessageBuilder =
            LegacyMessages.CPCSaveFriendMessage.newBuilder();
        if (this.user != null) {
            // The cast requires User.toProtobuf to return a CoreStructure.User; otherwise it
            // throws ClassCastException.
            saveFriendMessageBuilder.setUser((CoreStructure.User) this.user.toProtobuf());
        }
        assert saveFriendMessageBuilder.isInitialized();
        return saveFriendMessageBuilder.build();
    }

    @Override
    public void fromProtobuf(Message protoSaveFriendMessage) throws ProtoException {
        if ((protoSaveFriendMessage == null)
            || (!(protoSaveFriendMessage instanceof LegacyMessages.CPCSaveFriendMessage))) {
            // getName and getCanonicalName give the same text for a top-level class like this one.
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCSaveFriendMessage msg = (LegacyMessages.CPCSaveFriendMessage) protoSaveFriendMessage;
        if (msg.hasUser()) {
            // The User is filled in a local variable first, so if its fromProtobuf throws,
            // this.user keeps its previous value.
            User newUser = new User();
            newUser.fromProtobuf(msg.getUser());
            this.user = newUser;
        }
    }

}
