package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.IMessageSourceAuthenticator;
import com.renrilin.messaging.security.MessageSourceAuthenticator;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An instance of IMessageReceiver that reflectively gets the proper dispatch method based off message type. If a given
 * message type has no receiver in the target class, then it will call receiveMessage(IMessage) (which should/can be
 * overridden in subclasses and mark them as final). It also provides a simple IResponseMessage get-mapping, which
 * invokes the <em>receiver</em> contained in the IResponseMessage. If a response message has no <em>receiver</em>, its
 * proxy target override, if any, is used instead of the target.<br>
 * <br>
 * Name mapping values will use the following order: if the object passed in a message instance has a method
 * "receiveMessage" taking a specific type, call that. If it doesn't, we strip off the enclosing class name (if a
 * canonical inner class) and prepend "receive" to the classname. e.g. com.renrilin.Message1 mapped to receiveMessage1 and
 * com.renrilin.Message1$Message2 mapped to receiveMessage2. Classes will be searched thru the entire hierarchy until
 * Object is reached.
 */
public class MessageReceiverProxy implements IMessageReceiver {
	private static final Logger log = LoggerFactory.getLogger(MessageReceiverProxy.class);

	private static final int MAX_MESSAGE_LOG_CHARS = 300;

	public static final String METHOD_PREFIX = "receive";

	/**
	 * Default method called to receive a message, should be overloading when receiving subtype messages
	 */
	public static final String DEFAULT_RECEIVE_METHOD = "receiveMessage";

	private final Object target;
	/**
	 * Keyed by the message class, or by the inner protobuf class for ProtoWrapper messages; both
	 * lookups share this map. Filled only for lookups against target, so override targets are
	 * never cached.
	 */
	private final Map<Class<?>, Method> methodCache = new ConcurrentHashMap<Class<?>, Method>();

	public MessageReceiverProxy(final Object target) {
		this.target = target;
	}

	@VisibleForTesting
	public Object getTarget() {
		return target;
	}

	@Override
	public void receiveMessage(final IMessage message) {
		Object proxyTarget = target;
		boolean calledReceiver = false;

		if (message instanceof IResponseMessage) {
			final IResponseMessage response = (IResponseMessage) message;
			final IMessageReceiver receiver = response.getMessageReceiver();
			// A receiver equal to this proxy is handled here rather than called, which would
			// recurse back into this method.
			if ((receiver == null) || (receiver == this)) {
				final Object overrideProxyTarget = response.getMessageReceiverProxyTarget();
				if (overrideProxyTarget != null) {
					proxyTarget = overrideProxyTarget;
				}
			}
			else {
				try {
					// Checks the source against the receiver's own receive method; on failure the
					// message is dropped and no fallback dispatch happens.
					authMessageSource(message, receiver);
				}
				catch (final IMessageSourceAuthenticator.MessageSourceException e) {
					log.warn("MessageReceiverProxy: Msg source unauthorized, ignoring msg", e);
					return;
				}
				receiver.receiveMessage(message);
				calledReceiver = true;
			}
		}

		if (!calledReceiver) {
			Method method = null;
			if (message instanceof ProtoWrapper) {
				method = findProtoMethod((ProtoWrapper) message, proxyTarget);
			}
			else {
				method = findMethod(message.getClass(), proxyTarget);
			}

			if (method != null) {
				try {
					// Authorize the message source to receive messages of this type
					authMessageSource(message, method);

					if (message instanceof ProtoWrapper) {
						// Call the new method.
						method.invoke(proxyTarget, message, ((ProtoWrapper) message).getMessage());
					}
					else {
						// Call the old method.
						method.invoke(proxyTarget, message);
					}
					calledReceiver = true;
				}
				catch (final java.lang.reflect.InvocationTargetException e) {
					final Throwable cause = e.getCause();
					log.warn("MessageReceiverProxy: InvocationTargetException receiving message={}, session={}, e={}, cause={}",
							truncatedString(message),
							message.getSession(), e.toString(), cause != null ? cause.toString() : "", cause != null ? cause : e);
				}
				catch (final Exception e) {
					throw new RuntimeException("MessageReceiverProxy: Exception receiving message=" + truncatedString(message)
							+ ", session=" + message.getSession() + ", " + e, e);
				}
			}
			else {
				log.warn("No method in {} for the message: {}", proxyTarget, truncatedString(message));
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("RECEIVE {} {}", message, calledReceiver ? "" : " but didn't call any receiver");
		}
	}

	/**
	 * Finds the method the receiver itself would use so the source check runs against that method;
	 * no matching method counts as unauthorized.
	 */
	private void authMessageSource(final IMessage msg, final IMessageReceiver receiver)
			throws IMessageSourceAuthenticator.MessageSourceException {

		Method method = null;
		if (msg instanceof ProtoWrapper) {
			method = findProtoMethod((ProtoWrapper) msg, receiver);
		}
		else {
			method = findMethod(msg.getClass(), receiver);
		}

		if (method == null) {
			throw new IMessageSourceAuthenticator.MessageSourceException("Unable to find receive method on object " + receiver
					+ " while handling msg=" + msg);
		}
		authMessageSource(msg, method);
	}

	private void authMessageSource(final IMessage msg, final Method receiveMethod)
			throws IMessageSourceAuthenticator.MessageSourceException {
		final Session session = msg.getSession();
		MessageSourceAuthenticator.INSTANCE.checkMessageSource(session, receiveMethod);
	}

	/**
	 * Caps log output at MAX_MESSAGE_LOG_CHARS, including the "type=..., contents=" prefix; for a
	 * wrapper the inner message is shown.
	 */
	private String truncatedString(final Object obj) {
		if (obj == null) {
			return null;
		}

		Object o = obj;
		if (obj instanceof ProtoWrapper) {
			o = ((ProtoWrapper) obj).getMessage();
		}

		final String type = o.getClass().getName();
		return StringUtils.abbreviate("type=" + type + ", contents=" + o.toString(), MAX_MESSAGE_LOG_CHARS);
	}

	/**
	 * Walks the class chain trying receiveMessage(T) then receive<SimpleName>(T) at each level;
	 * only public methods are found because getMethod is used. Interfaces are tried after the
	 * chain, and only as receiveMessage.
	 */
	private final Method findMethod(final Class<?> paramType, final Object proxyTarget) {
		Method targetMethod = null;

		// Check the cache for performance.
		if (proxyTarget == target) {
			targetMethod = methodCache.get(paramType);
			if (targetMethod != null) {
				return targetMethod;
			}
		}

		Class<?> currentMessage = paramType;
		while (targetMethod == null && !currentMessage.equals(Object.class)) {
			String methodName = DEFAULT_RECEIVE_METHOD; // default to basic receiveMessage.
			try {
				targetMethod = proxyTarget.getClass().getMethod(methodName, currentMessage);
			}
			catch (final NoSuchMethodException e) {
				String messageName = currentMessage.getName();
				final int pos = messageName.lastIndexOf('$');
				// For "a.b.Outer$Inner" this keeps "Inner", giving receiveInner; a top-level
				// "a.b.Msg" has no '$' and gives receiveMsg.
				if (pos > 0) {
					messageName = messageName.substring(pos + 1);
				}
				methodName = METHOD_PREFIX + messageName.substring(messageName.lastIndexOf('.') + 1);
				try {
					targetMethod = proxyTarget.getClass().getMethod(methodName, currentMessage);
				}
				catch (final NoSuchMethodException e2) {
					// Go up the message hierarchy.
					currentMessage = currentMessage.getSuperclass();
				}
			}
		}

		// Look for a method that takes an interface if no other methods were found.
		if (targetMethod == null) {
			final List<Class<?>> allInterfaces = ClassUtils.getAllInterfaces(paramType);
			// Order follows ClassUtils.getAllInterfaces; the first interface with a receiveMessage
			// overload wins.
			for (final Class innerface : allInterfaces) {
				try {
					targetMethod = proxyTarget.getClass().getMethod(DEFAULT_RECEIVE_METHOD, innerface);
					break;
				}
				catch (final NoSuchMethodException e) {
					// continue.
				}
			}
		}

		// Put in the cache for performance.
		if ((proxyTarget == target) && ((targetMethod != null))) {
			methodCache.put(paramType, targetMethod);
		}

		return targetMethod;
	}

	@VisibleForTesting
	final Method findProtoMethod(final ProtoWrapper message, final Object proxyTarget) {
		final Class targetClass = message.getMessage().getClass();

		// Check the cache for performance.
		Method targetMethod = null;
		if (proxyTarget == target) {
			targetMethod = methodCache.get(targetClass);
		}

		if (targetMethod != null) {
			return targetMethod;
		}

		// This is the normal dispatch scenario where the receiver implements receiveMessage(ProtoWrapper, MyProtoMessage).
		try {
			// Only the exact inner class is tried, not its superclasses, before falling back to
			// the general Message overload.
			targetMethod = proxyTarget.getClass().getMethod(DEFAULT_RECEIVE_METHOD, ProtoWrapper.class, targetClass);
		}
		catch (final NoSuchMethodException e) {
			log.debug("Could not find receiver for exact message type {}", targetClass);
		}

		// Fall-back to dispatching to a common receiver method for Message.
		try {
			if (targetMethod == null) {
				targetMethod = proxyTarget.getClass().getMethod(DEFAULT_RECEIVE_METHOD, ProtoWrapper.class, com.google.protobuf.Message.class);
			}
		}
		catch (final NoSuchMethodException e) {
			log.debug("Could not find receiver for general Message interface. targetClass={}", targetClass);
		}

		// Put in the cache for performance.
		if ((proxyTarget == target) && ((targetMethod != null))) {
			methodCache.put(targetClass, targetMethod);
		}
		return targetMethod;
	}

	@Override
	public String toString() {
		return super.toString() + ": target=" + target;
	}
}
