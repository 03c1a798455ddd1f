/*
 * Joins the messaging and secure-message interfaces into one type for connection discovery
 * messages, with a fixed serialization id.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.security.ISecureMessage;

public interface IConnectionDiscoveryMessage extends IMessage, ISecureMessage {

    static final long serialVersionUID = -4222601530960049725L;

}
