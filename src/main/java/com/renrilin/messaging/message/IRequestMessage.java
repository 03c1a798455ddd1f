package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;

/**
 * Request side of a request/response pair; the response carries the same request id.
 */
public interface IRequestMessage extends IMessage {

    long getRequestId();

    void reply(IResponseMessage msg) throws MessageException;
}
