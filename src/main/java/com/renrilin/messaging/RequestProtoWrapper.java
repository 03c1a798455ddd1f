package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.protos.api.Code42MessageOptions;

/**
 * Wraps a protocol buffer request; its request id is in the inner message.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {

    private static final long serialVersionUID = -1L;

    protected RequestProtoWrapper(Code42MessageOptions options) {
        super(options);
    }
}
