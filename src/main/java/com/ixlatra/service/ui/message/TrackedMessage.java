/*
 * Pairs a message with a long timestamp in two final fields. Neither value is checked or
 * interpreted here.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

public class TrackedMessage {
    private final IMessage message;
    private final long timestamp;

    public TrackedMessage(IMessage message, long timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public IMessage getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
