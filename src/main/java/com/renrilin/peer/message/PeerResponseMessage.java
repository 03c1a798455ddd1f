/*
 * Base for peer responses that hold their errors in two parallel sets. msgErrors holds strings
 * that travel with the message, and errors holds matching enum values for local checks. Enums are
 * encoded as "class|NAME" strings and decoded back by reflection, and anything undecodable becomes
 * PeerError.UNKNOWN_ERROR. A response counts as successful when it has no enum errors, and
 * fromObject and fromProtobuf rebuild the enum set from the strings.
 */
package com.renrilin.peer.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage, IProtobufSerializable {
	private static final long serialVersionUID = 1687245234235646141L;

	private static final Logger log = LoggerFactory.getLogger(PeerResponseMessage.class);

	private Set<String> msgErrors = new HashSet<String>();
	/**
	 * Marked transient, so it is not written with the message; fromObject and fromProtobuf derive
	 * it again from msgErrors.
	 */
	private transient Set<Enum<?>> errors = new HashSet<Enum<?>>();

	public PeerResponseMessage() {
		super();
	}

	public RemotePeer getRemotePeer() {
		return getSession().getRemotePeer();
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}

	@Override
	public void fromObject(Object o) {
		PeerResponseMessage msg = (PeerResponseMessage) o;
		// The other message's string set is taken by reference, not copied, so later changes to it
		// show in both messages. Every string is then decoded again into the enum set.
		msgErrors = msg.msgErrors;

		errors.clear();
		for (String str : msgErrors) {
			Enum e = str2enum(str);
			errors.add(e);
		}
	}

	public boolean isSuccess() {
		return !LangUtils.hasElements(errors);
	}

	public Set<Enum<?>> errorSet() {
		return errors;
	}

	/**
	 * Stores the free text in place of the encoded enum. After the message travels, that text
	 * decodes to PeerError.UNKNOWN_ERROR unless it happens to have the "class|NAME" form.
	 */
	public void addError(Enum error, String message) {
		msgErrors.add(message);
		errors.add(error);
	}

	public void addError(Enum error) {
		String str = enum2Str(error);
		msgErrors.add(str);
		errors.add(error);
	}

	private void addError(String error) {
		msgErrors.add(error);
		errors.add(str2enum(error));
	}

	public Set<String> errorMessageSet() {
		return msgErrors;
	}

	/**
	 * HashSet has no defined order, so with several errors any one of them may be returned;
	 * returns null when there are none.
	 */
	public Enum firstError() {
		Enum result = null;
		Iterator<Enum<?>> iter = errors.iterator();
		if (iter.hasNext()) {
			result = iter.next();
		}
		return result;
	}

	public boolean contains(Enum error) {
		return errors.contains(error);
	}

	private String enum2Str(Enum error) {
		// Encoded as "fully.qualified.Class|NAME", for example
		// "com.renrilin.peer.message.PeerError|UNKNOWN_ERROR".
		return error.getClass().getName() + "|" + error.name();
	}

	private Enum str2enum(String str) {
		try {
			// For "com.renrilin.peer.message.PeerError|UNKNOWN_ERROR", loads the class named
			// before the bar and calls its static valueOf with the name after it. A string with no
			// bar, an unknown class or an unknown constant name throws and falls into the catch.
			String[] split = str.split("[|]");
			Class<?> cls = Class.forName(split[0]);
			Method method = cls.getMethod("valueOf", String.class);
			return (Enum) method.invoke(null, split[1]);
		}
		catch (Throwable e) {
			log.warn(PeerError.UNKNOWN_ERROR.name() + " is " + str);
			return PeerError.UNKNOWN_ERROR;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
		buffer.append("[");

		buffer.append("remoteId=").append(getRemoteId());
		if (getSession() != null) {
			buffer.append(", session=").append(getSession().getSessionId());
			if (getRemotePeer() != null) {
				buffer.append(", remoteGuid=").append(getRemoteGuid());
			}
		}

		if (!isSuccess()) {
			buffer.append(", errors=").append(errors);
		}

		buffer.append("] ");

		return buffer.toString();
	}

	@Override
	public Message toProtobuf() {
		final CoreStructure.PeerResponseMessage.Builder builder = CoreStructure.PeerResponseMessage.newBuilder();

		// Only the strings are sent, and the receiver rebuilds the enums from them.
		if (errorMessageSet() != null) {
			for (Object error : errorMessageSet().toArray()) {
				builder.addErrors((String) error);
			}
		}

		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message != null && message instanceof CoreStructure.PeerResponseMessage) {
			CoreStructure.PeerResponseMessage msg = (CoreStructure.PeerResponseMessage) message;

			// Each received string is added alongside any errors already present rather than
			// replacing them.
			if (msg.getErrorsCount() > 0) {
				for (String string : msg.getErrorsList()) {
					addError(string);
				}
			}
		}
		else {
			throw new ProtoException(
					"Could not deserialize " + getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
		}
	}
}
