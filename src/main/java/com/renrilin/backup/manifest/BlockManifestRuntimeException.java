package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Runtime exception for block manifest errors.
 */
public class BlockManifestRuntimeException extends DebugRuntimeException {

	/**
	 * Must stay fixed so serialized instances of this exception keep deserializing.
	 */
	private static final long serialVersionUID = -3605451238851773136L;

	/**
	 * Constructs a <code>BlockManifestRuntimeException</code> with no detail message.
	 */
	public BlockManifestRuntimeException() {
		super();
	}

	/**
	 * Parameterized Constructor. 
	 */
	public BlockManifestRuntimeException(String message, Object[] objects) {
		super(message,objects);
	}
		
	/**
	 * Constructs an exception with a cause
	 * @param message
	 * @param cause the exception that caused this exception
     */
    public BlockManifestRuntimeException(String message, Throwable cause, Object[] objects) {
        super(message, cause, objects);
    }

    /**
     * Parameterized Constructor. 
     */
    public BlockManifestRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

	public BlockManifestRuntimeException(String message) {
		super(message);
	}
}
