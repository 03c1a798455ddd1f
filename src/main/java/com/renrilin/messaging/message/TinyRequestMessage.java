package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.utils.UniqueId;

/**
 * A request sent with the small reflective serialization of {@link Message}; the request id is sent as one of its
 * attributes.
 * 
 * @see RequestMessage
 */
public abstract class TinyRequestMessage extends Message implements IRequestMessage {
    private static final long serialVersionUID = -1L;

    private long requestId;

    public TinyRequestMessage() {
        this.requestId = UniqueId.generateId();
    }

    @Override
    public long getRequestId() {
        return this.requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /** Sets the requestId of this request on the response being sent. */
    @Override
    public void reply(IResponseMessage msg) throws MessageException {
        msg.setRequestId(this.requestId);
        super.reply(msg);
    }
}
