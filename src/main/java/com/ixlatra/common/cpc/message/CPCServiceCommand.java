/*
 * Response-based message carrying a single command string. It can be copied from another instance
 * and converted to and from the legacy protobuf CPCServiceCommand. Its protobuf form holds only
 * the command, with no nested peer response as in the save responses.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/**
 * Carries a command string for the service.
 */
public class CPCServiceCommand extends CPCResponseMessage implements IMessage, IProtobufSerializable {
    private static final long serialVersionUID = -7383340118682156470L;
    private String command;

    public CPCServiceCommand() {
        super();
    }

    public CPCServiceCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public void fromObject(Object o) {
        // Inherited state is copied before the command; a source of another type throws
        // ClassCastException at the cast.
        super.fromObject(o);
        CPCServiceCommand msg = (CPCServiceCommand) o;
        this.command = msg.command;
    }

    @Override
    public long getRemoteId() {
        return CPCServiceCommand.serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCServiceCommand.Builder builder = LegacyMessages.CPCServiceCommand.newBuilder();
        // Passes this.command straight to the builder; no other field is written.
        builder.setCommand(this.command);
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message protoServiceCommand) throws ProtoException {
        // Null or another protobuf type raises ProtoException.
        if ((protoServiceCommand == null)
            || (!(protoServiceCommand instanceof LegacyMessages.CPCServiceCommand))) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                + " . The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCServiceCommand msg = (LegacyMessages.CPCServiceCommand) protoServiceCommand;
        // A message without a command keeps the current value.
        if (msg.hasCommand()) {
            this.command = msg.getCommand();
        }

    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        // Overriding the base toString drops remoteId, session and errors from the output.
        buffer.append("command=").append(this.command);
        buffer.append(" ]");
        return buffer.toString();
    }
}
