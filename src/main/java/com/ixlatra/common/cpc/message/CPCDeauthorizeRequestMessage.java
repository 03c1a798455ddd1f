/*
 * Request carrying an optional new guid and a deactivate flag. It can be filled by the
 * constructor, by setters, by fromObject copying another instance, or by fromProtobuf reading the
 * matching LegacyMessages type. toProtobuf writes the same two fields back. A null newGuid is left
 * unset in protobuf form, so it round-trips as absent.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCDeauthorizeRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -7836824256260915947L;

    /**
     * Boxed so that null can mean no new guid, and toProtobuf skips it when null.
     */
    private Long newGuid;
    private boolean deactivate;

    public CPCDeauthorizeRequestMessage() {
    }

    public CPCDeauthorizeRequestMessage(Long newGuid, boolean deactivate) {
        this.newGuid = newGuid;
        this.deactivate = deactivate;
    }

    public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public void setDeactivate(boolean deactivate) {
        this.deactivate = deactivate;
    }

    public boolean isDeactivate() {
        return deactivate;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is another type.
        CPCDeauthorizeRequestMessage msg = (CPCDeauthorizeRequestMessage) o;
        this.newGuid = msg.newGuid;
        this.deactivate = msg.deactivate;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", newGuid=").append(newGuid);
        buffer.append(", deactivate=").append(deactivate);
        buffer.append(" ]");
        return buffer.toString();
    }

    // protocol buffer (IProtobufSerializable) stuff

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCDeauthorizeRequestMessage.Builder builder = LegacyMessages.CPCDeauthorizeRequestMessage.newBuilder();
        // deactivate is always written, false included, while newGuid is written only when set.
        builder.setDeactivate(deactivate);
        if (newGuid != null) {
            builder.setNewGuid(newGuid);
        }
        // The assert runs only when the JVM has assertions enabled.
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // A null or differently typed message is rejected with ProtoException. Absent fields leave
        // the current values unchanged, so a fresh instance keeps newGuid null and deactivate
        // false.
        if (message != null && message instanceof LegacyMessages.CPCDeauthorizeRequestMessage) {
            LegacyMessages.CPCDeauthorizeRequestMessage incoming = (LegacyMessages.CPCDeauthorizeRequestMessage) message;
            if (incoming.hasNewGuid()) {
                // Wraps the primitive protobuf value in a Long so the field can still hold null
                // elsewhere.
                this.newGuid = new Long(incoming.getNewGuid());
            }
            if (incoming.hasDeactivate()) {
                this.deactivate = incoming.getDeactivate();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
    }
}
