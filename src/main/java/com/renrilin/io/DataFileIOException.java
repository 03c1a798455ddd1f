/*
 * IOException carrying a message and, optionally, a cause attached with initCause.
 */
package com.renrilin.io;

import java.io.IOException;

public class DataFileIOException extends IOException {
	private static final long serialVersionUID = -6744134477726467131L;

	public DataFileIOException(String s) {
		super(s);
	}

	public DataFileIOException(String s, Throwable cause) {
		super(s);
        super.initCause(cause);
    }
	
}
