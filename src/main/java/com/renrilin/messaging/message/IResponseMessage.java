/*
 * Contract for responses: a request id links the response to its request, and the getters expose
 * context, request and receiver data the implementation attaches.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

public interface IResponseMessage extends IMessage {
    public static final long serialVersionUID = 6088561577153208254l;

    long getRequestId();

    void setRequestId(long requestId);

    Object getContext();

    IRequestMessage getRequest();

    IMessageReceiver getMessageReceiver();

    Object getMessageReceiverProxyTarget();
}
