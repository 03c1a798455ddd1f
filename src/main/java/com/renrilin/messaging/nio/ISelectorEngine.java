package com.renrilin.messaging.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public interface ISelectorEngine {

	public void start();
	public void stop();
	
	public boolean isRunning();

	
	/**
	 * Registers the channel with the selector for the given interest ops and attachment and returns a proxy
	 * for the resulting selection key.
	 */
	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int interestOps, Object attachment) throws IOException;

	/**
	 * Returns whether the change was applied; both methods take the raw key rather than the proxy.
	 */
	public boolean addInterestOp(SelectionKey key, int op);

	public boolean removeInterestOp(SelectionKey key, int op);

}
