/*
 * Base class for these request messages; it logs each reply at debug level and sends it through
 * the parent class.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public abstract class CPSRequestMessage extends PeerRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = 3821685330036378401L;

    private static final Logger log = LoggerFactory.getLogger(CPSRequestMessage.class);

    /**
     * Reply to the given message through the session.
     * 
     * @param msg
     */
    @Override
    public void reply(IResponseMessage msg) {
        log.debug("Sending reply: {}", msg);
        // A MessageException from sending is logged as a warning and not rethrown, so callers of
        // reply are not told that the reply failed.
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warn("Unable to send " + msg + ", e=" + e);
        }
    }
}
