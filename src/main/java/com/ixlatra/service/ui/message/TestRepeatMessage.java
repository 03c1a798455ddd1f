package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.List;

public class TestRepeatMessage extends TokenMessage implements ITrayMessage, IServiceMessage {
    private static final long serialVersionUID = 2069856722491730756L;

    public TestRepeatMessage() {
    }

    /**
     * The whole token array is passed as a single element of the outer array.
     */
    public TestRepeatMessage(List tokens) {
        super(new Object[] { tokens.toArray() });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
