/*
 * A MessageException subtype with no fields, built bare or around a causing Throwable.
 */
package com.renrilin.messaging;

public class MessagingClosed extends MessageException {

	private static final long serialVersionUID = -5416240537772631250L;

	public MessagingClosed() {}

	public MessagingClosed(final Throwable cause) {
		super(cause);
	}
}
