/*
 * Deprecated subclass of the library result message that adds no state and reports its own
 * serialVersionUID as the remote id.
 */
package com.ixlatra.service.ui.message;

@Deprecated
public class SetMessageTypeResultMessage extends com.renrilin.messaging.ui.message.SetMessageTypeResultMessage {

    private static final long serialVersionUID = 8189123000843355877L;

    public SetMessageTypeResultMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
