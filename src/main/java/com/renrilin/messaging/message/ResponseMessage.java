/*
 * Abstract response that carries its request's id and, once received, recovers local data about
 * that request from the session. Only requestId travels; context, request, receiver and proxy
 * target are transient and filled by loadMessageContext from the MessageContext the session keeps
 * under that id. fromBytes decompresses a whole response, copies its id, hands it to the
 * subclass's fromObject, then loads and removes the session's context, while fromProtobuf takes id
 * and context from its caller.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.MessageContext;
import com.renrilin.messaging.Session;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;

public abstract class ResponseMessage extends Message implements IResponseMessage {
    private static final long serialVersionUID = 7115002442870644361L;

    // ################################################################################
    // Variables
    // ################################################################################

    protected long requestId;

    // We can't send an arbitrary object over so
    // pass the context as a Object. This will not get
    // serialized and will only be set on the response.

    private transient Object context = null;

    /**
     * This and the two fields below, like context, stay null until loadMessageContext finds a
     * MessageContext for the request id.
     */
    private transient IRequestMessage request = null;

    private transient IMessageReceiver messageReceiver;

    private transient Object messageReceiverProxyTarget;

    // ################################################################################
    // Constructor
    // ################################################################################

    public ResponseMessage() {
    }

    // ################################################################################
    // Methods
    // ################################################################################

    @Override
    public long getRequestId() {
        return this.requestId;
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    // Looks up the message context stored on the session under the requestId.
    public MessageContext loadMessageContext() {
        // With no session attached the lookup is skipped and ctx stays null, so nothing is loaded.
        Session s = this.getSession();
        MessageContext ctx = null;
        if (s != null) {
            ctx = s.getMessageContext(this.requestId);
        }
        // Both the session lookup here and the context passed to fromProtobuf fill the fields
        // through this one overload.
        return loadMessageContext(ctx);
    }

    protected MessageContext loadMessageContext(MessageContext ctx) {
        // A null context leaves all four fields as they were rather than clearing them.
        if (ctx != null) {
            this.context = ctx.getContext();
            this.request = ctx.getRequest();
            this.messageReceiver = ctx.getMessageReceiver();
            this.messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
        }
        // Returns the context it was given, so callers can tell whether anything was found.
        return ctx;
    }

    @Override
    public Object getContext() {
        return this.context;
    }

    @Override
    public IRequestMessage getRequest() {
        return request;
    }
    
    @Override
    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }
    
    @Override
    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }

    @Override
    public byte[] toBytes() {
        try {
            // Compresses the whole response object; any Throwable, errors included, is rethrown as
            // DebugRuntimeException carrying this instance.
            return CompressUtility.compressObject(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + this.getClass().getSimpleName() + ", "
                                            + e.getMessage(), e, this);
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            Object o = CompressUtilityWhitelist.uncompressObject(bytes);
            // The decoded object must be a response; any other type throws here and is rethrown
            // below.
            IResponseMessage msg = (IResponseMessage) o;
            // The id comes from the decoded copy and must be set before loadMessageContext, which
            // looks the context up by it.
            this.requestId = msg.getRequestId();
            // The subclass copies its own fields from the decoded object.
            fromObject(o);
            MessageContext ctx = loadMessageContext();
            // A found context is removed, so a second response with the same id finds none and its
            // context fields stay null.
            if (ctx != null) {
                // remove the context
                this.getSession().removeMessageContext(this.requestId);
            }
        } catch (Throwable e) {
            // Any failure in decoding, casting, fromObject or context removal surfaces as
            // DebugRuntimeException.
            throw new DebugRuntimeException("Unable to deserialize " + this.getClass().getSimpleName() + ", "
                                            + e.getMessage(), e, this);
        }
    }

    public abstract void fromObject(Object object);

    public void fromProtobuf(com.google.protobuf.Message message, long requestId, MessageContext ctx) throws ProtoException {
        // Only subclasses that also implement IProtobufSerializable can be filled from protobuf;
        // others throw DebugRuntimeException.
        if (this instanceof IProtobufSerializable<?>) {
            // Id and context are set before the protobuf fields; the context comes from the
            // caller, so nothing is removed from the session here.
            this.requestId = requestId;
            loadMessageContext(ctx);
            ((IProtobufSerializable<?>) this).fromProtobuf(message);
        }
        else {
            throw new DebugRuntimeException("Not able to create " + this.getClass().getSimpleName()
                                            + ", from Protobug message.  The class does not implement IProtobufSerializable");
        }
    }
}
