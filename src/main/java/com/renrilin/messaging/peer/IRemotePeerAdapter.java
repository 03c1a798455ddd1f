/*
 * A minimal view of a remote peer. The key names the session attribute from which a RemotePeer is
 * read back.
 */
package com.renrilin.messaging.peer;

public interface IRemotePeerAdapter {

	public static final String REMOTE_PEER_SESSION_KEY = "REMOTE_PEER";

	boolean isClaimedServer();

	long getGuid();

}
