/*
 * Base for CPC request messages, marked as secure messages. It adds debug logging around reply and
 * turns send failures into a warning log instead of an exception.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public abstract class CPCRequestMessage extends PeerRequestMessage implements ICPCMessage, ISecureMessage {

    private static final long serialVersionUID = -3927811287170817247L;

    private static final Logger log = LoggerFactory.getLogger(CPCRequestMessage.class);

    public CPCRequestMessage() {
    }

    @Override
    public void reply(IResponseMessage msg) {
        log.debug("Sending reply: {}", msg);
        // A MessageException is logged with only its message text and then swallowed, so the
        // caller never learns that the reply failed.
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warn("Unable to send {}, e={}", msg, e.getMessage());
        }
    }

}
