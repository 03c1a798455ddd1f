package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;

/**
 * Provides context for message handling. Provides a structure for IRequestMessage & IMessageReceiver pairs that can be
 * used in a collection decoupled from except a few details of the services.
 */
public class MessageContext {

    private final IRequestMessage request;
    private final IMessageReceiver messageReceiver;
    private final Object messageReceiverProxyTarget;
    private final Object context;

    public MessageContext(IRequestMessage request, Object context) {
        this.request = request;

        // IMessageReceiver is checked first, so an object implementing both interfaces is stored
        // as receiver only.
        if (context instanceof IMessageReceiver) {
            messageReceiver = (IMessageReceiver) context;
            messageReceiverProxyTarget = null;
        } else if (context instanceof IMessageReceiverProxyTarget) {
            messageReceiver = null;
            messageReceiverProxyTarget = context;
        } else {
            // Any other context leaves both targets null; the context itself is still kept for
            // sendMessage calls.
            messageReceiver = null;
            messageReceiverProxyTarget = null;
        }
        this.context = context;
    }

    /**
     * Constructor for a MessageContext that has a different target receiver specified.
     * 
     * @param request
     * @param receiver Can be the messageReceiver or proxy target
     * @param context Context when calling sendMessage methods.
     */
    public MessageContext(IRequestMessage request, Object receiver, Object context) {
        this.request = request;
        // Unlike the two-argument constructor, any non-receiver, including null, becomes the proxy
        // target without a type check.
        if (receiver instanceof IMessageReceiver) {
            messageReceiver = (IMessageReceiver) receiver;
            messageReceiverProxyTarget = null;
        } else {
            messageReceiver = null;
            messageReceiverProxyTarget = receiver;
        }
        this.context = context;
    }

    public IRequestMessage getRequest() {
        return request;
    }

    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    public Object getContext() {
        return context;
    }

    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }

}
