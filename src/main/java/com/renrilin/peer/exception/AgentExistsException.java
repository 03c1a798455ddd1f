/*
 * PeerException subtype whose two constructors pass straight through to PeerException.
 */
package com.renrilin.peer.exception;

public class AgentExistsException extends PeerException {
    private static final long serialVersionUID = -1L;

    public AgentExistsException() {
        super();
    }

    public AgentExistsException(String message) {
        super(message);
    }

}
