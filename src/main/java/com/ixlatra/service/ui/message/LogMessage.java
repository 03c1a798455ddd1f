/*
 * Deprecated subclass of the messaging library's LogMessage that adds only its own remote id; it
 * is a different type from the nested GetHistoryLogResponseMessage.LogMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

@Deprecated
public class LogMessage extends com.renrilin.messaging.ui.message.LogMessage implements IMessage {

    private static final long serialVersionUID = -2802717748697649403L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
