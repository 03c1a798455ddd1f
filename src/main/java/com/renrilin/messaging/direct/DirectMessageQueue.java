/*
 * A bounded FIFO that passes messages from sending threads to one daemon receiver thread, which
 * delivers them to the sender's session. Senders and the receiver share messageList and
 * currentSize under monitor. sendMessage appends, or waits while the queue is over its size cap.
 * The worker pops one message at a time, updates the sender's read counters, wakes a waiting
 * sender, and then processes the message outside the lock. Both loops stop once the sender reports
 * closed.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.net.IOCounter;

import java.util.LinkedList;

public class DirectMessageQueue {

	private static final Logger log = LoggerFactory.getLogger(DirectMessageQueue.class);

	private final DirectMessageSender sender;

	private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();

	/**
	 * Cap on the summed message lengths held in the queue.
	 */
	private int maxSize = 2097152;

	/**
	 * Sum of length() over queued messages; it rises on enqueue and falls on dequeue.
	 */
	private int currentSize;

	private final Object[] monitor = new Object[0];

	DirectMessageQueue(DirectMessageSender sender, String workerName) {
		this.sender = sender;
		// The worker starts inside the constructor, so it begins checking sender.isClosed() at
		// once.
		new ReceiveWorker(workerName).start();
	}

	void close() {
		synchronized (monitor) {
			// Queued messages are dropped undelivered. notifyAll wakes blocked senders and the
			// worker so they recheck sender.isClosed().
			messageList.clear();
			monitor.notifyAll();
		}
	}

	void sendMessage(IMessage message, boolean discardable) throws MessageDiscardedException, MessagingClosed,
			MessageException {
		synchronized (monitor) {
			int len = message.length();
			while (!sender.isClosed()) {
				// A message is admitted while the queue is empty or still under the cap, so one
				// oversized message always fits and the total can overshoot by one message. At
				// currentSize 2,000,000, a message of length 500,000 is accepted, making
				// 2,500,000, and the next non-discardable sender waits.
				long now = System.currentTimeMillis();
				// Wait until we can send previous message.
				if (messageList.isEmpty() || currentSize < maxSize) {
					sender.getIoCounter().addWrite(len, now);
					sender.setLastWriteTime(now);
					messageList.add(message);
					currentSize += len;

					// Notify that a message is in the queue.
					monitor.notifyAll();
					return;
				} else if (discardable) {
					log.trace("DIRECT send...full but discardable so return: message={}", message);
					// Discardable messages never wait; the caller gets a MessageDiscardedException
					// carrying the length.
					throw new MessageDiscardedException(len);
				} else {
					// wait to send.
					try {
						// BLOCK
						monitor.wait();

						if (log.isTraceEnabled()) {
							log.trace("DIRECT After waiting to enqueue. waited(ms)="
									+ (System.currentTimeMillis() - now));
						}
					} catch (InterruptedException e) {
						// clear interrupted status and try again
						Thread.interrupted();
					}
				}
			}
			// Reached only when the sender closed before this call began or while it was waiting.
			throw new MessagingClosed();
		}
	}

	private final void receiveMessages() {
		while (!sender.isClosed()) {
			IMessage message = null;
			synchronized (monitor) {
				message = messageList.size() > 0 ? messageList.removeFirst() : null;
				if (message != null) {
					long now = System.currentTimeMillis();
					// Pop message
					int len = message.length();
					IOCounter io = sender.getIoCounter();
					if (io != null) {
						io.addRead(len, now);
					}
					sender.setLastReadTime(now);
					currentSize -= len;
					// One waiting sender is woken, since one message's length has been freed.
					monitor.notify();
				} else {
					long startTime = System.currentTimeMillis();
					// BLOCK
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						// clear interrupted status and try again
						Thread.interrupted();
					}
					if (log.isTraceEnabled()) {
						log.trace("DIRECT After waiting to dequeue. waited(ms)="
								+ (System.currentTimeMillis() - startTime));
					}
				}
			}
			if (message != null) {
				try {
					// Delivery happens outside the lock, so a slow receiveMessage does not block
					// senders from enqueuing.
					if (message instanceof ResponseMessage) {
						((ResponseMessage) message).loadMessageContext();
					}
					// Process the message.
					sender.getSession().receiveMessage(message);
					// The shared memory buffer is freed after receiveMessage returns; that step is
					// skipped when receiveMessage throws.
					if (message instanceof ISharedMemoryMessage) {
						((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
					}
				} catch (Throwable e) {
					// Any failure is logged, and the loop goes on to the next message.
					DebugException d = new DebugException("DIRECT Exception receiving message for session="
							+ sender.getSession() + ", " + e, e);
					log.warn(d.getMessage(), d);
				}
			}
		}
	}

	boolean isActive() {
		// True while any queued length remains.
		return currentSize > 0;
	}

	int getNumberPendingMessages() {
		return messageList.size();
	}

	private class ReceiveWorker extends Thread {

		public ReceiveWorker(String threadName) {
			super(threadName);
			setDaemon(true);
		}

		@Override
		/**
		 *  IT has to be a blocking method here
		 */
		public void run() {
			DirectMessageQueue.this.receiveMessages();
		}
	}

}
