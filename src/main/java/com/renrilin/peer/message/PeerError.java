/*
 * Error codes for peer responses, printed with the enum's class name.
 */
package com.renrilin.peer.message;

public enum PeerError {
	UNKNOWN_ERROR;
	
	/**
	 * Prints as "PeerError.UNKNOWN_ERROR".
	 */
	public String toString() {
		return this.getClass().getSimpleName() + "." + this.name();
	}
}
