package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.google.protobuf.Message;

import java.util.concurrent.Executor;

/**
 * Logs and validates each received message, then hands its work to an executor; a message that
 * fails validation disconnects the peer.
 */
public class MessageReceiptExecutor {

	/**
	 * Work with no precondition, for messages that must always be handled.
	 */
	public static abstract class AlwaysExecutedMessageReceiptWork<T extends Message> extends MessageReceiptWork<T> {

		public AlwaysExecutedMessageReceiptWork(final ProtoWrapper wrapper, final T msg) {
			super(wrapper, msg);
		}

		@Override
		public abstract void doWork();

		/**
		 * Always returns true, so this work will always be executed.
		 */
		@Override
		public boolean shouldDoWork() {
			return true;
		}
	}

	/**
	 * Used in {@link MessageReceiptExecutor#onReceiveMessage(ProtoWrapper, MessageReceiptExecutor.MessageReceiptWork)}
	 * to define work that needs to be done for each received message.
	 */
	public static abstract class MessageReceiptWork<T extends Message> implements Runnable {
		protected final ProtoWrapper wrapper;
		protected final T msg;

		public MessageReceiptWork(final ProtoWrapper wrapper, final T msg) {
			this.wrapper = wrapper;
			this.msg = msg;
		}

		public abstract void doWork();

		public abstract boolean shouldDoWork();

		@Override
		public final void run() {
			try {
				doWork();
			} catch (final Exception e) {
				log.error("Exception while doing work for received message, error: ", e);
			}
		}
	}

	private static final Logger log = LoggerFactory.getLogger(MessageReceiptExecutor.class);

	@SuppressWarnings("nls")
	private static void logReceipt(final IMessage msg) {
		// Returns early so message classes and remote locations are not looked up when debug
		// logging is off.
		if (!log.isDebugEnabled()) {
			return;
		}
		try {

			// Log the message type
			final Object logMe = (msg instanceof ProtoWrapper) ? ((ProtoWrapper) msg).getMessage() : msg;
			log.debug("RECEIVED: {} from {}", logMe.getClass().getSimpleName(), msg.getSession().getRemoteLocation());

			// Log the message details at TRACE level
			if (log.isTraceEnabled()) {
				log.trace(logMe.toString());
			}

		} catch (final Exception e) {
			// Problems while logging are only logged, never passed on to the caller.
			log.error("Problem logging receipt of message {}", msg, e);
		}
	}

	/**
	 * The executor we'll use to execute <tt>MessageReceiptWork</tt> that is passed to
	 * {@link #onReceiveMessage(ProtoWrapper, MessageReceiptWork)}.
	 */
	private final Executor executor;

	/**
	 * Validates received message.
	 */
	private final MessageValidator validator;

	public MessageReceiptExecutor(final Executor executor, final MessageValidator messageValidator) {
		this.executor = executor;
		this.validator = messageValidator;
	}

	/**
	 * Call this when you receive a protowrapper message. Message will be checked for validity and then executed with
	 * the executor if validation passes.
	 */
	@SuppressWarnings({ "nls", "unchecked" })
	public void onReceiveMessage(final ProtoWrapper wrapper, @SuppressWarnings("rawtypes") final MessageReceiptWork receiptRunnable) {
		// Logging happens before validation, so rejected messages are still recorded.
		logReceipt(wrapper);

		if (!validator.validateMessage(wrapper)) {
			// The session must hold a RemotePeer under this key, or the cast or disconnect throws.
			final RemotePeer peer = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
			peer.disconnect();
			log.warn(
					"ALERT: Non-authority peer {} sent privileged message {} - disconnecting from peer.",
					peer.getGuid(),
					wrapper.getMessage().getClass().getName());
			return;
		}

		try {
			// Check shouldDoWork() before handing the work to the executor, so no work is queued that won't be done.
			if (receiptRunnable.shouldDoWork()) {
				// If the executor rejects the work, the exception is caught below and only logged.
				executor.execute(receiptRunnable);
			}
		} catch (final Exception e) {
			log.error("Exception in shouldDoWork(): ", e);
		}
	}

}
