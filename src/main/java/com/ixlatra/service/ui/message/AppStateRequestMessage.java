/*
 * Tray message with no fields of its own; only its type and its remote id, which matches
 * serialVersionUID, set it apart.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class AppStateRequestMessage extends EmptyMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = -1450471203479407842L;

    @Override
    public long getRemoteId() {
        return -1450471203479407842L;
    }

}
