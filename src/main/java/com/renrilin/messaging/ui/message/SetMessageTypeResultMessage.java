/*
 * Carries no fields of its own: its type, identified by its serialVersionUID as remote id, is the
 * whole result.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.Message;

public class SetMessageTypeResultMessage extends Message {

    private static final long serialVersionUID = -2033287481464579427L;

    public SetMessageTypeResultMessage() {
        super();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
