/*
 * Runtime exception that carries the short id of an unrecognised message type, passing the message
 * and format arguments to its parent.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugRuntimeException;

public class UnknownMessageTypeException extends DebugRuntimeException {
	private static final long serialVersionUID = -4277937632185397552L;
	private final short messageId;
	
	public UnknownMessageTypeException(short messageId, String message, Object...objects) {
		super(message, objects);
		this.messageId = messageId;
	}

	public short getMessageId() {
		return messageId;
	}
}
