/*
 * Unchecked exception for a bad message header, carrying only a message.
 */
package com.renrilin.messaging.nio;

public class InvalidHeaderException extends IllegalStateException {
	private static final long serialVersionUID = -1L;

	public InvalidHeaderException(String str) {
		super(str);
	}

}
