/*
 * Marker interface grouping messages as CPC messages, adding no methods to IMessage.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

public interface ICPCMessage extends IMessage {
	static final long serialVersionUID = 6088561577153208246L;
}
