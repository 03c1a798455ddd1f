/*
 * Message type exposing a log timestamp and redeclaring getRemoteId, which every implementor must
 * provide.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

public interface ICPCLogCopyMessage extends IMessage {
	static final long serialVersionUID = 6088571577153208246L;

	long getLogTimestamp();

	@Override
	long getRemoteId();
}
