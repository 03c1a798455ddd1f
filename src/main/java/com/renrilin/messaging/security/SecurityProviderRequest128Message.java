package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * Asks the initiator to run the exchange again with 128-bit keys, sent when this machine does not allow 256-bit ones.
 */
public class SecurityProviderRequest128Message extends EmptyMessage implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = 3807522218794652811L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
