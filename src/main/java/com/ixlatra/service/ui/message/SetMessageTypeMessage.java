/*
 * Deprecated subclass that keeps this message type available in this package while reusing the
 * parent class's constructor and state; the only behaviour it changes is the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

@Deprecated
public class SetMessageTypeMessage extends com.renrilin.messaging.ui.message.SetMessageTypeMessage implements IMessage {

    private static final long serialVersionUID = -6303355939582082150L;

    public SetMessageTypeMessage() {
    }

    public SetMessageTypeMessage(String uiClassName, long sessionId) {
        super(uiClassName, sessionId);
    }

    /**
     * Returns this class's own serialVersionUID, so changing that constant also changes the remote
     * id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
