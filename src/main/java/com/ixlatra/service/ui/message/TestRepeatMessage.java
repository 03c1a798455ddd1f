/*
 * A token message whose constructor turns a list into its token fields and whose serialVersionUID
 * serves as its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.List;

public class TestRepeatMessage extends TokenMessage implements ITrayMessage, IServiceMessage {
    private static final long serialVersionUID = 2069856722491730756L;

    public TestRepeatMessage() {
    }

    /**
     * Each token becomes one field of the message.
     */
    public TestRepeatMessage(List tokens) {
        // An empty list gives a message with no tokens.
        super(tokens.toArray());
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
