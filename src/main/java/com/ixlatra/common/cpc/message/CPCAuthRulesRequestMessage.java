/*
 * Request for authorization rules that carries a user name, a login flag and a registration key,
 * and can travel by Java serialization or as the LegacyMessages.CPCAuthRulesRequestMessage
 * protobuf. A separate LDAP lookup result can be attached and read back, but neither form nor
 * fromObject carries it.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCAuthRulesRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

	private static final long serialVersionUID = 6158439604904433134L;

	private String username;
	private boolean login;
	private String registrationKey;
	/*
	 * LDAP lookup result; not serialized.
	 */
	private transient Object ldapLookupResult;

	public CPCAuthRulesRequestMessage() {
	}

	/**
	 * Parameters arrive as login, user name, registration key, an order that differs from the
	 * field declarations.
	 */
	public CPCAuthRulesRequestMessage(boolean login, String uname, String regKey) {
		this.login = login;
		this.username = uname;
		this.registrationKey = regKey;
	}

	public boolean isLogin() {
		return login;
	}

	public String getUsername() {
		return username;
	}

	public String getRegistrationKey() {
		return registrationKey;
	}

	public Object getLdapLookupResult() {
		return ldapLookupResult;
	}

	public void setLdapLookupResult(Object result) {
		ldapLookupResult = result;
	}

	/**
	 * ldapLookupResult is not copied, so the receiving instance keeps its own value.
	 */
	public void fromObject(Object o) {
		CPCAuthRulesRequestMessage msg = (CPCAuthRulesRequestMessage) o;
		this.login = msg.login;
		this.username = msg.username;
		this.registrationKey = msg.registrationKey;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("login=").append(this.login);
		buffer.append(", username=").append(this.username);
		buffer.append(", registrationKey=").append(this.registrationKey);
		buffer.append(" ]");
		return buffer.toString();
	}

	@Override
	public Message toProtobuf() {
		LegacyMessages.CPCAuthRulesRequestMessage.Builder builder = LegacyMessages.CPCAuthRulesRequestMessage.newBuilder();
		// Strings are set only when non-null, because protobuf builders reject null values.
		if (username != null) {
			builder.setUserName(username);
		}
		// login is a primitive and is always written, so false is sent explicitly rather than left
		// absent.
		builder.setLogin(login);
		if (registrationKey != null) {
			builder.setRegistrationKey(registrationKey);
		}

		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Null or a different protobuf type is refused with ProtoException before any field
		// changes.
		if (message == null || !(message instanceof LegacyMessages.CPCAuthRulesRequestMessage)) {
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		}
		LegacyMessages.CPCAuthRulesRequestMessage incomingUser = (LegacyMessages.CPCAuthRulesRequestMessage)message;
		if (incomingUser.hasUserName()) {
			username = incomingUser.getUserName();
		}
		// A sender that omitted login leaves the current value, which is false on a new instance.
		if (incomingUser.hasLogin()) {
			login = incomingUser.getLogin();
		}
		if (incomingUser.hasRegistrationKey()) {
			registrationKey = incomingUser.getRegistrationKey();
		}
	}
}
