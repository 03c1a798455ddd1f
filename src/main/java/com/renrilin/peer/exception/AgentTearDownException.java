package com.renrilin.peer.exception;

/**
 * Exception thrown when agent cannot be torn down correctly.
 */
public class AgentTearDownException extends PeerException {
    /**
     * Shared placeholder value used by several exceptions in this package.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Default constructor.
     */
    public AgentTearDownException() {
    }

    /**
     * Constructs a new <tt>AgentTearDownException</tt> exception with the specified detail message. The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     * 
     * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage} method.
     */
    public AgentTearDownException(String message) {
        super(message);
    }

    /**
     * Constructs a new <tt>AgentTearDownException</tt> exception with the specified cause and a detail message of <tt>(cause==null ? null :
     * cause.toString())</tt> (which typically contains the class and detail message of <tt>cause</tt>). This constructor is useful for exceptions that are
     * little more than wrappers for other throwables.
     * 
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause} method). (A <tt>null</tt> value is permitted, and indicates that
     *            the cause is nonexistent or unknown.)
     */
    public AgentTearDownException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <tt>AgentTearDownException</tt> exception with the specified detail message and cause.
     * 
     * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage} method.
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause} method). (A <tt>null</tt> value is permitted, and indicates that
     *            the cause is nonexistent or unknown.)
     */
    public AgentTearDownException(String message, Throwable cause) {
        super(message, cause);
    }

}
