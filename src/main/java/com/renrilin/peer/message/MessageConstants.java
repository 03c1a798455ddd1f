package com.renrilin.peer.message;

/**
 * Shared session attribute keys; both sides of a session lookup must use these exact strings.
 */
public interface MessageConstants {
    /** Session key where RemotePeer goes */
    public static final String REMOTE_SESSION_KEY = "REMOTE_PEER";

    /** Session key for the anonymous peer **/
    public static final String ANONYMOUS_PEER = "ANONYMOUS_PEER";
}
