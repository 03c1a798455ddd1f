/*
 * A response wrapper whose transient per-request state (context object, originating request,
 * receiver and proxy target) is restored from the session, keyed by the decoded request id, when
 * bytes are deserialized. The state can also be copied from another response wrapper. The session
 * entry is removed once it has been found.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.api.Code42MessageOptions;

public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {

	private static final long serialVersionUID = -1L;

	// Used wherever we need to indicate the "remote peer" is the local instance.
	// While this protobuf is never serialized for sending to the client, we still
	// use the standard remoteId mechanism to minimize the amount of special-casing for
	// local messages.
	public static final short REMOTE_ID = -1;
	private static final Logger log = LoggerFactory.getLogger(ResponseProtoWrapper.class);

	/**
	 * These transient fields are filled only by loadMessageContext or cloneMessageContext.
	 */
	private transient Object context = null;
	private transient IRequestMessage request = null;
	private transient IMessageReceiver messageReceiver;
	private transient Object messageReceiverProxyTarget;

	protected ResponseProtoWrapper(Code42MessageOptions options) {
		super(options);
	}

	@Override
	public void fromBytes(final byte[] bytes) {
		try {
			super.fromBytes(bytes);

			MessageContext ctx = loadMessageContext();
			if (ctx != null) {
				getSession().removeMessageContext(getRequestId());
			}
		}
		catch (final Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + getClass().getSimpleName() + ", " + e.getMessage(), e, this);
		}
	}

	/**
	 * Copies the four references directly, so both wrappers share the same context and request
	 * objects.
	 */
	public void cloneMessageContext(ResponseProtoWrapper wrapper) {
		context = wrapper.context;
		request = wrapper.request;
		messageReceiver = wrapper.messageReceiver;
		messageReceiverProxyTarget = wrapper.messageReceiverProxyTarget;
	}

	/**
	 * When the session has no entry for the id, the fields keep their current values and null is
	 * returned.
	 */
	protected MessageContext loadMessageContext() {
		MessageContext ctx = getSession().getMessageContext(getRequestId());
		if (ctx != null) {
			this.context = ctx.getContext();
			this.request = ctx.getRequest();
			this.messageReceiver = ctx.getMessageReceiver();
			this.messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
		}
		else {
			Class msgType = (getMessage() == null) ? null : getMessage().getClass();
			log.debug("Could not load the message context for requestId: {}, msgType={}", getRequestId(), msgType);
		}

		return ctx;
	}

	@Override
	public Object getContext() {
		return this.context;
	}

	@Override
	public IRequestMessage getRequest() {
		return this.request;
	}

	@Override
	public IMessageReceiver getMessageReceiver() {
		return this.messageReceiver;
	}

	@Override
	public Object getMessageReceiverProxyTarget() {
		return this.messageReceiverProxyTarget;
	}

	@Override
	public void setRequestId(final long requestId) {
		super.setRequestId(requestId);
	}
}
