/*
 * An IOException for a lost link; toString prefixes the message with "Disconnected: ", giving
 * "Disconnected: null" when there is no message.
 */
package com.renrilin.messaging.nio;

import java.io.IOException;

public class DisconnectedException extends IOException {
	
	private static final long serialVersionUID = 7395567600767155990L;
	
	public DisconnectedException() {
		super();
	}
	
	public DisconnectedException(String s) {
		super(s);
	}

	public String toString() {
		return "Disconnected: " + this.getMessage();
	}
	
}
