/*
 * Wraps protobuf messages in ProtoWrapper subtypes picked from the options that BaseMessageIdMap
 * holds for each message's type, after rejecting options that mark a message as both request and
 * response. Default instances are built lazily, once per message uid, by calling each class's
 * static getDefaultInstance reflectively, and are then cached. Legacy IProtobufSerializable
 * messages and proto wrappers convert in both directions. The request id, the session and, for
 * responses, the message context carry over. Request wrappers get a freshly generated request id
 * on wrapping unless the two-argument wrapMessage replaces it.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.protos.api.BaseMessageIdMap;
import com.renrilin.protos.api.Code42MessageOptions;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.utils.UniqueId;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Factory for wrapping protobuf Messages and creating their default instances.
 */
public class ProtoFactory {

	private static final Logger log = LoggerFactory.getLogger(ProtoFactory.class);

	/** Caches singleton instances creating them as needed.
	 */
	private static final LoadingCache<Short, Message> defaultInstanceCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Short, Message>() {
				// Runs only on a cache miss. A uid with no registered options fails here, and a
				// failed load is not cached, so the same bad uid is looked up again on every call.
				@Override
				public Message load(Short key) throws Exception {
					Code42MessageOptions options = BaseMessageIdMap.getOptionsByUid(key);

					// Fail if options not found for the key
					if (options == null) {
						log.error("Failed to retrieve Code42MessageOptions for messageUid {}", key);
						throw new IllegalArgumentException("Could not create an instance for messageUid. Invalid messageUid : " + key);
					}

					Class<?> clazz = options.getClazz();

					try {
						log.trace("Caching default instance for messageUid {} : {}", key, clazz.getCanonicalName());
						// A null parameter-type array selects the no-argument overload of
						// getDefaultInstance.
						Method method = clazz.getMethod("getDefaultInstance", (Class[]) null);
						// The method is static, so it is invoked with a null target. Any failure,
						// including a class without that method, is reported as an invalid
						// protocol buffer type.
						return (Message) method.invoke(null, (Object[]) null);
					} catch (Exception e) {
						log.error("Failed to create a default instance for message_uid {}", key);
						throw new IllegalArgumentException("Could not create an instance for messageUid " + key + ". Not a valid protocol buffer message type");
					}
				}
			});

	/**
	 * The first call for a uid runs the loader above. Later calls for the same uid return the same
	 * cached instance.
	 */
	public static Message getDefaultInstanceForUid(short msgUid) {
		try {
			return defaultInstanceCache.get(msgUid);
		} catch (ExecutionException e) {
			throw new IllegalArgumentException("MessageUid is invalid " + msgUid);
		}
	}

	/**
	 * Always builds a DiscardableProtoWrapper, whatever the request/response flags say, so no
	 * request id is generated here. Only the message and the priority from the options are set.
	 */
	public static DiscardableProtoWrapper wrapDiscardableMessage(final Message innerMessage) {
		Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);

		ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);
		if (!errors.isEmpty()) {
			throw new DebugRuntimeException(buildValidationError(errors));
		}

		final DiscardableProtoWrapper p = new DiscardableProtoWrapper(messageOptions);
		p.setMessage(innerMessage);
		p.setHighPriority(p.getMessageOptions().isHighPriority());
		return p;
	}

	/**
	 * The request flag is checked before the response flag. Validation has already rejected
	 * options with both flags set, so at most one branch can apply. For example, options with
	 * isRequest true give a RequestProtoWrapper whose inner message is rebuilt with a newly
	 * generated id.
	 */
	public static ProtoWrapper wrapMessage(final Message innerMessage) {
		Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);

		ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);

		if (!errors.isEmpty()) {
			throw new DebugRuntimeException(buildValidationError(errors));
		}

		ProtoWrapper p;
		if (messageOptions.isRequest()) {
			p = new RequestProtoWrapper(messageOptions);
		}
		else if (messageOptions.isResponse()) {
			p = new ResponseProtoWrapper(messageOptions);
		}
		else {
			p = new ProtoWrapper(messageOptions);
		}
		// The message has to be set before setRequestId, because setRequestId rebuilds the inner
		// message through its builder and throws when there is no message.
		p.setMessage(innerMessage);

		if (p instanceof RequestProtoWrapper) {
			p.setRequestId(UniqueId.generateId());
		}
		p.setHighPriority(p.getMessageOptions().isHighPriority());

		return p;
	}

	/**
	 * For a request, the id generated inside wrapMessage is overwritten with the one given here. A
	 * response gets its id only through this overload. A plain ProtoWrapper ignores requestId.
	 */
	public static ProtoWrapper wrapMessage(final Message innerMessage, final long requestId) {
		final ProtoWrapper wrapper = wrapMessage(innerMessage);
		if (wrapper instanceof RequestProtoWrapper || wrapper instanceof ResponseProtoWrapper) {
			wrapper.setRequestId(requestId);
		}
		return wrapper;
	}

	/**
	 * Returns one entry per broken rule, so an empty list means the options are acceptable. At
	 * present the only rule is that is_request and is_response are not both set.
	 */
	private static ArrayList<String> validateMessageOptions(Message innerMessage, Code42MessageOptions options) {

		String className = innerMessage.getClass().getName();
		final ArrayList<String> list = new ArrayList<String>();

		if (options.isRequest() && options.isResponse()) {
			list.add(className + " is not valid. The message is defined with both is_request and is_response == true.");
		}

		return list;
	}

	/**
	 * With one broken rule, the result is the header line and then that rule, each ended by the
	 * platform line separator.
	 */
	private static String buildValidationError(ArrayList<String> brokenRules) {
		if (brokenRules.size() == 0) {
			return "";
		}
		else {
			String eol = System.getProperty("line.separator");
			StringBuffer b = new StringBuffer();
			b.append("The following conditions were not satisfied:" + eol);
			for (String rule: brokenRules) {
				b.append(rule + eol);
			}
			return b.toString();
		}
	}

	/**
	 * A null wrapper or a wrapper without an inner message counts as having no legacy equivalent.
	 * No lookup is made in that case.
	 */
	static boolean hasLegacyEquivalent(final ProtoWrapper wrapper) {
		if (wrapper == null || wrapper.getMessage() == null) {
			return false;
		} else {
			return BaseMessageIdMap.hasLegacyTypeNameForMessage(wrapper.getMessage());
		}
	}

	/**
	 * Determines if a given message instance has a protobuf equivalent.
	 * @param message the message to check for a protobuf equivalent
	 * @return true if a protobuf equivalent exists, otherwise false.
	 */
	static boolean hasProtoEquivalent(IProtobufSerializable message) {
		if (message == null) {
			return false;
		}
		// The lookup key is the legacy class's canonical name, so nested classes are matched with
		// dots, not '$'.
		return BaseMessageIdMap.hasMessageForLegacyTypeName(message.getClass().getCanonicalName());
	}

	static ProtoWrapper convertToProtoMessage(IProtobufSerializable message) {
		if (!hasProtoEquivalent(message)) {
			throw new DebugRuntimeException("{} does not have a proto equivalent.", message.getClass());
		}

		// Stays 0 for legacy messages that are neither RequestMessage nor ResponseMessage.
		// wrapMessage then leaves the id alone unless the wrapper is a request or response.
		long requestId = 0;
		if (message instanceof RequestMessage) {
			requestId = ((RequestMessage) message).getRequestId();
		}
		else if (message instanceof ResponseMessage) {
			requestId = ((ResponseMessage) message).getRequestId();
		}

		return wrapMessage(message.toProtobuf(), requestId);
	}

	static IMessage convertToLegacy(final ProtoWrapper wrapper) {
		if (!hasLegacyEquivalent(wrapper)) {
			throw new DebugRuntimeException((wrapper.getMessage() != null ? wrapper.getMessage().getClass() : wrapper.getClass())
					+ " does not have a legacy equivalent.");
		}

		try {
			// The legacy class is found by name from the map and built through its no-argument
			// constructor. Any failure in this block, including in fromProtobuf, is rethrown as a
			// DebugRuntimeException.
			Class<?> legacyClass = Class.forName(BaseMessageIdMap.getLegacyTypeNameForMessage(wrapper.getMessage()));
			final IProtobufSerializable legacyMessage = (IProtobufSerializable) legacyClass.newInstance();
			((IMessage) legacyMessage).setSession(wrapper.getSession());

			// Both the wrapper type and the legacy type must match for the request or response
			// branch. A mismatch falls through to the plain fromProtobuf with no request id.
			if (wrapper instanceof RequestProtoWrapper && legacyMessage instanceof RequestMessage) {
				RequestMessage msg = ((RequestMessage) legacyMessage);
				msg.fromProtobuf(wrapper.getMessage(), ((RequestProtoWrapper) wrapper).getRequestId());
			}
			else if (wrapper instanceof ResponseProtoWrapper && legacyMessage instanceof ResponseMessage) {
				ResponseMessage msg = ((ResponseMessage) legacyMessage);
				// Carry the response's message context over to the legacy message.
				MessageContext ctx = rebuildMessageContext((ResponseProtoWrapper) wrapper);
				msg.fromProtobuf(wrapper.getMessage(), ((ResponseProtoWrapper) wrapper).getRequestId(), ctx);
			}
			else {
				legacyMessage.fromProtobuf(wrapper.getMessage());
			}

			return (IMessage) legacyMessage;
		}
		catch (Exception e) {
			throw new DebugRuntimeException("Could not create an instance of :" + wrapper.getMessage().getClass(), e);
		}
	}

	private static MessageContext rebuildMessageContext(final ResponseProtoWrapper wrapper) {
		IRequestMessage msg = wrapper.getRequest();
		// The explicit receiver is preferred. The proxy target fills the same constructor argument
		// only when no receiver is set.
		Object rcvr = (wrapper.getMessageReceiver() != null) ? wrapper.getMessageReceiver() : wrapper.getMessageReceiverProxyTarget();
		Object context = wrapper.getContext();
		return new MessageContext(msg, rcvr, context);
	}
}
