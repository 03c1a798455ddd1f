package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.api.BaseMessageIdMap;
import com.renrilin.protos.api.Code42MessageOptions;
import com.renrilin.protos.api.CompressionType;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Used as a wrapper for protocol buffer objects providing information needed by the RPC layer
 */
public class ProtoWrapper implements IMessage {

	static final long serialVersionUID = -1L;

	// Used wherever we need to indicate the "remote peer" is the local instance.
	// While this protobuf is never serialized for sending to the client, we still
	// use the standard remoteId mechanism to minimize the amount of special-casing for local messages.
	public static final short REMOTE_ID = -1;
	private static final Logger log = LoggerFactory.getLogger(ProtoWrapper.class);

	private Session session;
	private Message message;

	private boolean highPriority;
	private Code42MessageOptions messageOptions;

	public ProtoWrapper() {}

	protected ProtoWrapper(Code42MessageOptions options) {
		this.setMessageOptions(options);
	}

	@Override
	@Deprecated
	public long getRemoteId() {
		return getMessageUid();
	}

	/**
	 * The return value of this method is equivalent to calling getMessageOptions().getMessageUid().
	 */
	public short getMessageUid() {
		// Returns 0 when there is no message or its class has no registered options.
		if (message == null) {
			return 0;
		}

		Code42MessageOptions options = BaseMessageIdMap.getOptionsByClass(message.getClass());
		return (options == null) ? 0 : options.getMessageUid();
	}

	public long getRemoteGuid() {
		if (session != null) {
			RemotePeer remotePeer = session.getRemotePeer();
			if (remotePeer != null) {
				return remotePeer.getGuid();
			}
		}
		// With no session or no remote peer the local marker -1 is returned in place of a guid.
		return REMOTE_ID;
	}

	public void setHighPriority(boolean value) {
		this.highPriority = value;
	}

	public boolean getHighPriority() {
		return highPriority;
	}

	public boolean getIsRequest() {
		assert messageOptions != null;
		return messageOptions.isRequest();

	}

	public boolean getIsResponse() {
		assert messageOptions != null;
		return messageOptions.isResponse();
	}

	public CompressionType getCompressionType() {
		assert messageOptions != null;
		return messageOptions.getCompressionType();
	}

	/**
	 * No need to change the message type, or anything about the message itself. I just want to easily inspect the
	 * requestId to associate the request and response messages.
	 *
	 * Note: In this case we use reflection so that any message implementing a getRequestId method will be inspected.
	 */
	public long getRequestId() {
		// Plain wrappers carry no request id; this path reads message.getClass() and so needs a
		// non-null message.
		if (!(this instanceof RequestProtoWrapper || this instanceof ResponseProtoWrapper)) {
			log.warn("Asked for requestId from non-request message {}, returning 0", message.getClass().getName());
			return 0;
		}

		final Class innerMessage = getMessage().getClass();
		try {
			final java.lang.reflect.Method m = innerMessage.getMethod("getRequestId", (Class[]) null);
			// Unboxing relies on the protobuf getter returning a long; a missing getter or an
			// exception yields 0.
			return (Long) m.invoke(getMessage(), (Object[]) null);
		} catch (final Exception e) {
			log.warn("could not getRequestId dynamically on class " + innerMessage.getName(), e);
			return 0;
		}
	}

	/**
	 * Use reflection to set the request ID on the message
	 */
	protected void setRequestId(final long requestId) {
		if (!(this instanceof RequestProtoWrapper || this instanceof ResponseProtoWrapper)) {
			throw new DebugRuntimeException("Could not set the request ID. The message is not a request or response message");
		}

		if (getMessage() == null) {
			throw new DebugRuntimeException("Could not set the request ID. The underlying message is null.");
		}

		// Get the builder
		Message.Builder myBuilder = getMessage().toBuilder();
		try {
			java.lang.reflect.Method mSetRequestId = myBuilder.getClass().getMethod("setRequestId", Long.TYPE);
			if (mSetRequestId != null) {
				// Set the new requestId on the builder.
				mSetRequestId.invoke(myBuilder, new Long(requestId));

				// Rebuild with the new requestId and reset the message.
				java.lang.reflect.Method buildMethod = myBuilder.getClass().getMethod("build", (Class[]) null);
				Object finalMessage = buildMethod.invoke(myBuilder, (Object[]) null);
				this.setMessage((Message) finalMessage);
			}
		} catch (Exception e) {
			// Messages without a setRequestId field keep their old contents; the failure is only
			// logged.
			log.warn("Could not setRequestId on the message with requestId: " + requestId);
		}
	}

	/**
	 * Reply to this message just as you would a proto message.
	 */
	public void reply(Message message) throws MessageException {
		reply(ProtoFactory.wrapMessage(message));
	}

	protected void reply(final IMessage message) throws MessageException {
		final Session s = getSession();
		if (s == null) {
			throw new MessageException("Session is null");
		}
		if (s.isClosed()) {
			throw new MessageException("Session closed");
		}
		s.sendMessage(message);
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public void setSession(final Session messageSession) {
		session = messageSession;
	}

	protected void setMessageOptions(Code42MessageOptions messageOptions) {
		this.messageOptions = messageOptions;
	}

	public Code42MessageOptions getMessageOptions() {
		return messageOptions;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}


	public void reply(final IResponseMessage replyMessage) throws MessageException {
		final Session s = getSession();
		if (s == null) {
			throw new MessageException("Session is null");
		}
		if (s.isClosed()) {
			throw new MessageException("Session closed");
		}
		s.sendMessage(replyMessage);
	}

	@Override
	public String toString() {
		String msgType = null;
		String msgStr = null;

		if (message != null) {
			msgStr = StringUtils.abbreviate(TextFormat.shortDebugString(message), 512);
			msgStr = LangUtils.getRedactedProtoMessageString(msgStr);
			msgType = message.getClass().getSimpleName();

		}
		return "ProtoWrapper [session=" + session + ", messageType=" + msgType + ", highPriority=" + highPriority + ", messageOptions=" + messageOptions + ", message=" + msgStr + "]";
	}

	@Override
	public byte[] toBytes() {
		// Should never be in this line because the
		// ProtoWrapper should only have the Message instance
		if (message == null) {
			return null;

		}
		return message.toByteArray();
	}

	@Override
	public void fromBytes(final byte[] bytes) {
		if (bytes == null) {
			message = null;
		}
		else {
			try {
				// The existing message's type decides the parse type, so a prototype message must
				// be set before this call. A parse failure leaves the previous message in place.
				message = message.newBuilderForType().mergeFrom(bytes, BaseMessageIdMap.getExtensionRegistry()).build();
			}
			catch (final InvalidProtocolBufferException e) {
				log.warn("Could not build protobuf; protoId={}, session={}", getRemoteId(), session, e);
			}

		}
	}

	@Override
	public int length() {
		// Serializes the whole message each call; no message means toBytes returns null and this
		// throws.
		return toBytes().length;
	}

	@Override
	public Class<?> getActualMessageClass() {
		return message == null ? null : message.getClass();
	}
}
