package com.renrilin.messaging.nio;

/**
 * Callbacks for connection lifecycle; Context.open() calls connected then ready, and
 * Context.close() calls disconnected.
 */
public interface IConnectionHandler {
	
	/**
	 * The Connection layer has accepted an external connection request or done everything to create a connection on 
	 * the client side.  It is now ready for some sort of handshaking.
	 * @param conn
	 */
	public void connected(IConnection conn); 
	
	/**
	 * The connection has handshaken if necessary and is open for business.
	 * @param conn
	 */
	public void ready(IConnection conn); 
	
	/**
	 * The connection has terminated for some reason.
	 * 
	 * @param conn
	 */
	public void disconnected(IConnection conn);

}
