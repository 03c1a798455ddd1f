/*
 * Save-computer response whose protobuf form wraps the inherited peer response in a peerResponse
 * field.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCSaveComputerResponseMessage extends CPCResponseMessage implements IProtobufSerializable {
    private static final long serialVersionUID = 3598832245478921968L;

    @Override
    public long getRemoteId() {
        return CPCSaveComputerResponseMessage.serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSaveComputerResponseMessage.Builder builder =
            LegacyMessages.CPCSaveComputerResponseMessage.newBuilder();
        // The superclass's own peer response message is nested here, so the inherited state
        // travels inside this wrapper. The cast throws ClassCastException if super.toProtobuf
        // returns another type.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message incomingMessage) throws ProtoException {
        // Null or a different protobuf type raises ProtoException before any state changes.
        if ((incomingMessage == null)
            || (!(incomingMessage instanceof LegacyMessages.CPCSaveComputerResponseMessage))) {
            throw new ProtoException("Could not deserialize "
                + this.getClass().getCanonicalName()
                + " . The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCSaveComputerResponseMessage internalMsg =
            (LegacyMessages.CPCSaveComputerResponseMessage) incomingMessage;
        // When peerResponse is absent, the inherited state is left unchanged rather than reset.
        if (internalMsg.hasPeerResponse()) {
            super.fromProtobuf(internalMsg.getPeerResponse());
        }
    }
}
