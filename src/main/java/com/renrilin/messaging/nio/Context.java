/*
 * Holds the per-connection NIO state: the connection, its handler, a socket channel or listening
 * server channel, a selection-key proxy, an IO counter and a failure exception passed between
 * threads. open() tells the handler the link is connected, turns on read interest, then reports it
 * ready. reset() tears down the key, the channels and the connection. close() only notifies the
 * handler of the disconnect and leaves channels alone. The interest methods forward to the key
 * proxy and only log while no key has been set.
 */
package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.IOCounter;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Context {
	private final static Logger log = LoggerFactory.getLogger(Context.class);

	private IConnectionHandler handler;
	private IConnection connection;

	private final IOCounter ioCounter = new IOCounter();
	
	private ServerSocketChannel serverChannel;
	private SocketChannel channel; 
	
	/**
	 * While null, every interest method just logs at trace level and reset() skips key
	 * cancellation.
	 */
	private ISelectionKeyProxy selectionKey;
	/**
	 * Read and written only through the synchronized accessors, so a value set by an IO thread is
	 * visible to a message thread.
	 */
	private IOException failureException;

	/**
	 * Private, so contexts come only from the instance() factories.
	 */
	private Context() {
		
	}
	
	public static Context instance() {
		return new Context();
	}
	
	/**
	 * Rejects a null connection with a NullPointerException carrying the message below, before any
	 * context is built.
	 */
	public static Context instance(IConnection connection) {
		Preconditions.checkNotNull(connection, "Cannot build messaging context with null connection");
		Context ctxt = instance();
		ctxt.connection = connection;
		return ctxt;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}
	
	ServerSocketChannel getServerChannel() {
		return serverChannel;
	}

	void setServerChannel(ServerSocketChannel serverChannel) {
		this.serverChannel = serverChannel;
	}

	public void setSelectionKey(ISelectionKeyProxy selectionKey) {
		this.selectionKey = selectionKey;
	}

	public IConnection getConnection() {
		return connection;
	}

	public void setConnection(IConnection connection) {
		this.connection = connection;
	}

	public IConnectionHandler getHandler() {
		return handler;
	}

	public void setHandler(IConnectionHandler handler) {
		this.handler = handler;
	}

	/**
	 * Read and write interest are dropped before the key is cancelled, and then the channels are
	 * closed. Each shutdown and close has its own try, so one failure does not skip the rest.
	 * Fields are nulled afterwards, so a second call does nothing for parts already torn down.
	 */
	public synchronized void reset() {
		try {
			if (selectionKey != null) {
				removeReadInterest();
				removeWriteInterest();
				selectionKey.cancelKey();
				selectionKey = null;
			}
			if (channel != null) {
				try {
					channel.socket().shutdownOutput();
				} catch (IOException e) {
				}
				try {
					channel.socket().shutdownInput();
				} catch (IOException e) {
				}
				try {
					channel.socket().close();
				} catch (IOException e) {
				}
				try {
					channel.close();
				} catch (IOException e) {
				}
				
				channel = null;
				// The connection is closed only in this branch, so a context holding just a server
				// channel never closes its connection here.
				if (connection != null) 	connection.close();
			}
			if (serverChannel != null) {
				try {
					serverChannel.socket().close();
				} catch (IOException e) {
				}
				try {
					serverChannel.close();
				} catch (IOException e) {
				} 
				
				serverChannel = null;
			}
		} catch (Exception e) {
			// Any other failure is logged with this context's description and is not rethrown.
			log.warn("Context.reset() Exception {}, {}", e, this, e);
		}
	}

	/**
	 * Does not close channels; call reset() for that. Nothing happens unless both a handler and a
	 * connection are set.
	 */
	public void close() {
		if (handler != null && connection != null ) {
			try {
				log.trace("Context.close() called. Disconnect.{} ", this);
				handler.disconnected(connection);
			} catch (Exception e) {
				log.warn("Exception closing context", e);
			}
		}
	}

	/**
	 * The order matters: the handler sees connected before read interest is added, and ready only
	 * after. With no handler, no read interest is added either.
	 */
	public synchronized void open() {
		if (handler != null) {
			log.trace("Context.open() called. Connect, add read interest, and notify as ready. {}", this);
			handler.connected(connection);
			addReadInterest();
			handler.ready(connection);
		}
	}

	public void addWriteInterest() {
		if (selectionKey != null) {
			selectionKey.addWriteInterest();
		} else {
			log.trace("No selection key for addWriteInterest - context={}", this);
		}
	}

	public void removeWriteInterest() {
		if (selectionKey != null) {
			selectionKey.removeWriteInterest();
		} else {
			log.trace("No selection key for removeWriteInterest - context={}", this);
		}
	}

	public void addReadInterest() {
		if (selectionKey != null) {
			selectionKey.addReadInterest();
		} else {
			log.trace("No selection key for addReadInterest - context={}", this);
		}
	}

	public void removeReadInterest() {
		if (selectionKey != null) {
			selectionKey.removeReadInterest();
		} else {
			log.trace("No selection key for removeReadInterest - context={}", this);
		}
	}
	
	public void removeConnectInterest() {
		if (selectionKey != null) {
			selectionKey.removeConnectInterest();
		} else {
			log.trace("No selection key for removeConnectInterest - context={}", this);
		}
	}

	public IOCounter getIoCounter() {
		return ioCounter;
	}
	
	/** 
	 * @return - The failure exception or null if not set
	 */
	public synchronized IOException getFailureException() {
		return failureException;
	}
	
	/**
	 * Explicitly set a failure exception. Generally set when an IO thread has a problem and wants 
	 * to pass it back to a message thread. 
	 * @param failureException
	 */
	public synchronized void setFailureException(IOException failureException) {
		this.failureException = failureException;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Context@").append(hashCode());
		buffer.append("[");
		
		// Each field is read once into a local, so a concurrent reset() nulling it cannot cause a
		// null dereference between the check and its use.
		SocketChannel channel = this.channel;
		if (channel != null) {
			Socket socket = channel.socket();
			if (socket != null) {
				buffer.append(socket.getLocalSocketAddress());
				buffer.append("->");
				buffer.append(socket.getRemoteSocketAddress());
			} else {
				buffer.append("NO SOCKET FOR CHANNEL");
			}
		}
		ServerSocketChannel ssc = serverChannel;
		if (ssc != null ) {
			ServerSocket socket = ssc.socket();
			if (socket != null) {
				buffer.append(", listen=");
				buffer.append(socket.getLocalSocketAddress());
			}
		}
		if (connection != null) {
			buffer.append("connectionState=").append(connection.getState());
		}
		// Key interest flags are shown only when trace logging is on.
		if (log.isTraceEnabled()) {
			ISelectionKeyProxy key = selectionKey;
			if (key != null) {
				buffer.append(", key(read/write)=").append(key.hasReadInterest()).append('/')
					.append(key.hasWriteInterest());
			}
		}
		buffer.append("]");
		
		return buffer.toString();
	}

}
