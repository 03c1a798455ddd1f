/*
 * A service message with no payload. Only its class and its remote id, taken from
 * serialVersionUID, tell it apart.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class StopServiceMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -4552472953833058897L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
