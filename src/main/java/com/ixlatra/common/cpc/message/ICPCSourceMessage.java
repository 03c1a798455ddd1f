/*
 * Marker interface extending IPeerMessage with no added methods.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.IPeerMessage;

public interface ICPCSourceMessage extends IPeerMessage {
	static final long serialVersionUID = 6088561577153208247L;
}
