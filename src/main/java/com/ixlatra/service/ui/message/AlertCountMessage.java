/*
 * Tray message that stores an alert count as its decimal string and reads it back through toInt,
 * so a count of 7 travels as "7".
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class AlertCountMessage extends StringMessage implements ITrayMessage {

    private static final long serialVersionUID = 6826778840740135067L;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        super("" + count);
    }

    @Override
    public long getRemoteId() {
        return 6826778840740135067L;
    }

    public int getCount() {
        return toInt();
    }
}
