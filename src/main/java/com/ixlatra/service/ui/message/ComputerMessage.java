/*
 * Abstract base that stores a computer guid as the LongMessage value; getGuid just returns that
 * value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

public abstract class ComputerMessage extends LongMessage implements IServiceMessage {

    private static final long serialVersionUID = 2016010848897394179L;

    public ComputerMessage() {
    }

    public ComputerMessage(long uid) {
        super(uid);
    }

    public long getGuid() {
        return getValue();
    }
}
