/*
 * Base for small peer requests whose reply method logs each outgoing response at info level before
 * handing it to the peer superclass.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerTinyRequestMessage;

public abstract class CPCTinyRequestMessage extends PeerTinyRequestMessage implements ICPCMessage {
	private static final long serialVersionUID = 7360981064716520930L;

	private static final Logger log = LoggerFactory.getLogger(CPCTinyRequestMessage.class);

	/**
	 * Sends the reply, logging instead of throwing when it cannot be sent.
	 */
	@Override
	public void reply(IResponseMessage msg) {
	    log.info("Sending " + msg);

		try {
			super.reply(msg);
		} catch (final MessageException e) {
			log.warn("Unable to send " + msg + ", e=" + e);
		}
	}
}
