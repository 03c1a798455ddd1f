/*
 * Payload-free notice typed as a service, tray and priority message; its remote id is its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * System was resumed after sleeping.
 */
public class ResumeSystemMessage extends EmptyMessage implements IServiceMessage, ITrayMessage, IPriorityMessage {
    private static final long serialVersionUID = -5415547528444069925L;

    public ResumeSystemMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
