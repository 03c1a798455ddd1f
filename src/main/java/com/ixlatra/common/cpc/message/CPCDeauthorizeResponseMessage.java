/*
 * Response with no fields of its own. Its protobuf form wraps the base class's protobuf output as
 * the peerResponse field, and reading unwraps that field back through the base class.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCDeauthorizeResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = 634111938376695036L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    // protocol buffer (IProtobufSerializable) stuff

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCDeauthorizeResponseMessage.Builder builder = LegacyMessages.CPCDeauthorizeResponseMessage.newBuilder();
        // super.toProtobuf() is cast to CoreStructure.PeerResponseMessage, so a different type
        // there would throw ClassCastException.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof LegacyMessages.CPCDeauthorizeResponseMessage) {
            LegacyMessages.CPCDeauthorizeResponseMessage incoming = (LegacyMessages.CPCDeauthorizeResponseMessage) message;
            // When no peerResponse is present, the base fields keep their current values and no
            // error is raised.
            if (incoming.hasPeerResponse()) {
                super.fromProtobuf(incoming.getPeerResponse());
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
    }

}
