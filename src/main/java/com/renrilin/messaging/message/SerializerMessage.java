/*
 * Abstract message that serializes itself with Serializer and decodes incoming bytes with
 * SerializerWhitelist into a separate object, which the subclass's fromObject copies into this
 * instance. Both methods are final, so subclasses shape their state only through that pair, and
 * every failure becomes a DebugRuntimeException.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.SerializerWhitelist;
import com.renrilin.messaging.IMessage;

public abstract class SerializerMessage extends Message implements IMessage {
    private static final long serialVersionUID = -8753188043101372252L;

    // ################################################################################
    // Constructor
    // ################################################################################

    public SerializerMessage() {
    }

    // ################################################################################
    // Methods
    // ################################################################################

    @Override
    public final byte[] toBytes() {
        try {
            return Serializer.serialize(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + this.getClass().getSimpleName() + ", "
                                            + e.getMessage(), e, this);
        }
    }

    @Override
    public final void fromBytes(byte[] bytes) {
        try {
            Object o = SerializerWhitelist.unserialize(bytes);
            // The decoded object is a new instance; unless fromObject copies its state, this
            // message stays unchanged.
            fromObject(o);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize " + this.getClass().getSimpleName() + ", "
                                            + e.getMessage(), e, this);
        }
    }

    public abstract void fromObject(Object object);

}
