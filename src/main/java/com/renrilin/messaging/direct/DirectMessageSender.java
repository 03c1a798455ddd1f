/*
 * Implements IMessageSender for direct sessions by routing each message into one of two
 * DirectMessageQueue instances, each drained by its own worker thread into the same session.
 * Messages marked IInboundDirectMessage go to the inbound queue and all others go to the outbound
 * one. Both queues share this sender's IOCounter, read and write times, and closed flag.
 * setSession has to run before sendMessage, close, isActive or getNumberPendingMessages, since it
 * creates the queues.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.net.IOCounter;
import com.renrilin.utils.Formatter;

public class DirectMessageSender implements IMessageSender {

	/**
	 * Shared by both queues: enqueues count as writes and dequeues count as reads.
	 */
	private final IOCounter ioCounter = new IOCounter();
	private Session session;
	private boolean closed;
	private long lastReadTime;
	private long lastWriteTime;
	private DirectMessageQueue outboundQueue;
	private DirectMessageQueue inboundQueue;

	public DirectMessageSender() {
		// Both times start at construction time rather than at zero.
		lastReadTime = System.currentTimeMillis();
		lastWriteTime = System.currentTimeMillis();
	}

	protected void setSession(Session session) {
		this.session = session;
		// Abv to prevent very large thread names.
		String sid = Formatter.leftTrim("" + session.getSessionId(), 4);
		outboundQueue = new DirectMessageQueue(this, "DMORcvW-sId" + sid);
		inboundQueue = new DirectMessageQueue(this, "DMIRcvW-sId" + sid);
	}

	Session getSession() {
		return session;
	}

	@Override
	public void close() {
		// closed is set and both queues are cleared under the lock. session.close() runs outside
		// the lock and only for the first caller, so repeated close calls close the session once.
		boolean alreadyClosed = false;
		synchronized (this) {
			alreadyClosed = closed;
			closed = true;
			outboundQueue.close();
			inboundQueue.close();
		}
		if (!alreadyClosed) {
			session.close();
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void sendMessage(IMessage message) throws MessagingClosed, MessageException {
		// An IDiscardableMessage makes the queue throw MessageDiscardedException instead of
		// blocking when the queue is full.
		boolean discardable = message instanceof IDiscardableMessage;
		boolean inbound = message instanceof IInboundDirectMessage;
		// Forward to receive worker.
		if (inbound) {
			inboundQueue.sendMessage(message, discardable);
		} else {
			outboundQueue.sendMessage(message, discardable);
		}
	}

	@Override
	public long getLastReadTime() {
		return lastReadTime;
	}

	@Override
	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	@Override
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	@Override
	public void setLastWriteTime(long lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	@Override
	public IOCounter getIoCounter() {
		return ioCounter;
	}

	@Override
	public double getReadRateInBytesPerSec() {
		return ioCounter.getReadCounter().getRate();
	}

	@Override
	public double getAverageReadRateInBytesPerSec() {
		return ioCounter.getReadCounter().getAverageRate();
	}

	@Override
	public double getWriteRateInBytesPerSec() {
		return ioCounter.getWriteCounter().getRate();
	}

	@Override
	public double getAverageWriteRateInBytesPerSec() {
		return ioCounter.getWriteCounter().getAverageRate();
	}

	@Override
	public boolean isActive() {
		// Active while either queue still holds message length.
		return outboundQueue.isActive() || inboundQueue.isActive();
	}

	@Override
	public int getNumberPendingMessages() {
		// Counts messages, not lengths, across both queues.
		return outboundQueue.getNumberPendingMessages() + inboundQueue.getNumberPendingMessages();
	}

}
