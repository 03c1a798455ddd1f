/*
 * A DataBufferList that also carries the message header it was built for, plus a flag recording
 * whether the header's buffer is complete.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.MessageHeader;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;

public class MessageDataBufferList extends DataBufferList {
	private final MessageHeader header;
	/**
	 * Starts false and changes only through setHeaderBufferComplete.
	 */
	private boolean headerBufferComplete = false;

	public MessageDataBufferList(DataBuffer[] data, MessageHeader header, boolean priority,
		boolean discardable) {
		super(data, priority, discardable);
		this.header = header;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public boolean isHeaderBufferComplete() {
		return headerBufferComplete;
	}

	public void setHeaderBufferComplete(boolean headerBufferComplete) {
		this.headerBufferComplete = headerBufferComplete;
	}

}
