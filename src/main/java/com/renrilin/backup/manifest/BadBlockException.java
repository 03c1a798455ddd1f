package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

/**
 * Indicates that a Block within a set of blocks could not be read.
 */
public final class BadBlockException extends IOException {
	private static final long serialVersionUID = 1897575992447783421L;
	static final Logger log = LoggerFactory.getLogger(BadBlockException.class);

	/**
	 * Constructs a BadBlockException with the specified detail message.
	 * 
	 * @param s
	 */
	public BadBlockException(String s) {
		// Only a message is kept, with no cause, so the failing block must be identified in the
		// message text.
		super(s);
	}
}
