/*
 * JSON tray message with no payload; its only behaviour is to report its serialVersionUID as its
 * remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class WebLoginKeyTrayRequestMessage extends EmptyMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = 25953713307329191L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
