/*
 * Turns a string payload into a long timestamp held in lastActivity, which is exposed through
 * getLastActivity.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

/**
 * Carries the last time an action was received from the user.
 */
public class UserActivityMessage extends StringMessage implements IServiceMessage, ITrayMessage {
    private static final long serialVersionUID = -271265374909328637L;

    private long lastActivity;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        // lastActivity is set only here, by the base class toLong after the base has parsed the
        // bytes. Before fromBytes runs it is 0.
        this.lastActivity = toLong();
    }

}
