/*
 * Tray request whose single string value holds the command text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class CommandTrayRequestMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = -7835118880662321396L;

    public CommandTrayRequestMessage() {
    }

    public CommandTrayRequestMessage(String cmd) {
        super(cmd);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
