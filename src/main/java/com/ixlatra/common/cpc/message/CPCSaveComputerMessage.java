/*
 * Request to save a Computer. It can be copied from another instance or converted to and from its
 * legacy protobuf form. toProtobuf and fromProtobuf match each other: a null computer produces a
 * message without the computer field, and reading such a message leaves the field as it was.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

public class CPCSaveComputerMessage extends CPCRequestMessage implements IProtobufSerializable {
    private static final long serialVersionUID = -1072792469042344586L;

    private Computer computer;

    public CPCSaveComputerMessage() {
        super();
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    /**
     * @return the computer
     */
    public Computer getComputer() {
        return this.computer;
    }

    @Override
    public void fromObject(Object o) {
        CPCSaveComputerMessage msg = (CPCSaveComputerMessage) o;
        this.computer = msg.computer;
    }

    @Override
    public long getRemoteId() {
        return CPCSaveComputerMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(this.computer);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null or any other protobuf type is rejected with ProtoException before any field
        // changes.
        if (message == null || !(message instanceof LegacyMessages.CPCSaveComputerMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCSaveComputerMessage msg = (LegacyMessages.CPCSaveComputerMessage) message;
        // An absent computer leaves this.computer untouched, so a fresh instance keeps null.
        if (msg.hasComputer()) {
            this.computer = new Computer();
            this.computer.fromProtobuf(msg.getComputer());
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSaveComputerMessage.Builder builder =
            LegacyMessages.CPCSaveComputerMessage.newBuilder();
        if (this.computer != null) {
            // The cast requires Computer.toProtobuf to return a LegacyStructure.Computer; any
            // other type throws ClassCastException.
            builder.setComputer((LegacyStructure.Computer) this.computer.toProtobuf());
        }
        // The assert runs only when assertions are enabled with -ea.
        assert builder.isInitialized();
        return builder.build();
    }

}
