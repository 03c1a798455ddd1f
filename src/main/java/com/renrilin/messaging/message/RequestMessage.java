package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.MessageException;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.utils.UniqueId;

/**
 * Superclass for any Message that will be a request to other side and which the requester aill want a single direct
 * response. When a RequestMessage is received, getSession() should not be used for sending the response. Instead reply()
 * should be used so that it goes back to the correct code using the requestId.
 * 
 */
public abstract class RequestMessage extends Message implements IRequestMessage {
    private static final long serialVersionUID = 7951828946108840925L;

    private long requestId;

    public RequestMessage() {
        // Every new request gets a fresh id; the reply copies it back so the response finds its
        // caller.
        this.requestId = UniqueId.generateId();
    }

    @Override
    public long getRequestId() {
        return this.requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /** This method will set the requestId from the request on the response being sent. */
    @Override
    public void reply(IResponseMessage msg) throws MessageException {
        // The id must be set before sending, or the other side cannot match the response.
        msg.setRequestId(this.requestId);
        super.reply(msg);
    }

    @Override
    public final byte[] toBytes() {
        try {
            // The whole message is compressed, requestId included, so the receiver recovers it
            // from the payload.
            return CompressUtility.compressObject(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize {}, {}", getClass().getSimpleName(), this, e);
        }
    }

    @Override
    public final void fromBytes(byte[] bytes) {
        try {
            // The decoded object must be a RequestMessage, or the cast fails and is rethrown as
            // DebugRuntimeException.
            Object o = CompressUtilityWhitelist.uncompressObject(bytes);
            RequestMessage msg = (RequestMessage) o;
            this.requestId = msg.getRequestId();
            // Subclasses copy their own fields from the decoded copy; the id has already been
            // taken.
            fromObject(o);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize {}, {}", getClass().getSimpleName(), this, e);
        }
    }

    public abstract void fromObject(Object object);

    /**
     * Only classes implementing IProtobufSerializable can be built from protobuf; all others
     * throw.
     */
    public void fromProtobuf(com.google.protobuf.Message message, long requestId) throws ProtoException {
        if (this instanceof IProtobufSerializable<?>) {
            this.requestId = requestId;
            ((IProtobufSerializable<?>) this).fromProtobuf(message);
        }
        else {
            throw new DebugRuntimeException("Not able to create " + this.getClass().getSimpleName()
                                            + ", from Protobug message.  The class does not implement IProtobufSerializable");
        }
    }

}
