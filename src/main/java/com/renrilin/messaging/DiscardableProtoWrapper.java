package com.renrilin.messaging;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.protos.api.Code42MessageOptions;

/**
 * Wraps a protocol buffer message that may be dropped when the connection is backed up.
 */
public class DiscardableProtoWrapper extends ProtoWrapper implements IDiscardableMessage {

    private static final long serialVersionUID = -1L;

    protected DiscardableProtoWrapper(Code42MessageOptions options) {
        super(options);
    }
}
