/*
 * Response carrying authorization rules and a set of string properties on top of the base peer
 * response. toProtobuf nests the parent's PeerResponseMessage, the rules' own protobuf form and
 * one key/value pair per property; fromProtobuf reverses each step only for the parts present, so
 * anything missing keeps its current value.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.authority.AuthorityStructure;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.Properties;

public class CPCAuthRulesResponseMessage  extends CPCResponseMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = -5036490941135043693L;

    private AuthorizeRules rules;
    /**
     * Starts empty rather than null, so getProperties is non-null unless setProperties is given
     * null.
     */
    private Properties properties = new Properties();
   
    public CPCAuthRulesResponseMessage() {
        super();
    }

    public void setRules(AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(final Properties properties) {
        this.properties = properties;
    }

    public void fromObject(Object o) {
        super.fromObject(o);
        CPCAuthRulesResponseMessage msg = (CPCAuthRulesResponseMessage) o;
        this.rules = msg.rules;
        // Shares o's rules and Properties objects instead of copying them.
        this.properties = msg.properties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

	@Override
	public Message toProtobuf() {
		LegacyMessages.CPCAuthRulesResponseMessage.Builder builder = LegacyMessages.CPCAuthRulesResponseMessage.newBuilder();
		
		builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
		if (rules != null) {
			builder.setAuthorizeRules((AuthorityStructure.AuthorizeRules) rules.toProtobuf());
		}
		if (properties != null) {
			CoreStructure.KeyValuePair.Builder kvPair;
			// stringPropertyNames includes keys from any defaults and skips non-String entries;
			// each value is stored as UTF-8 bytes, so key "mode" with value "on" becomes a pair
			// whose value is the two bytes of "on".
			for (String key : properties.stringPropertyNames()) {
				kvPair = CoreStructure.KeyValuePair.newBuilder()
						.setKey(key)
						.setValue(ByteString.copyFromUtf8(properties.getProperty(key)));
				builder.addProperties(kvPair);
			}
		}
		// this is to ensure this builder is not empty
		builder.setSentinel(true);

		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof LegacyMessages.CPCAuthRulesResponseMessage)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() +
										". The incoming protobuf message is invalid.");
		}
		LegacyMessages.CPCAuthRulesResponseMessage incoming = (LegacyMessages.CPCAuthRulesResponseMessage)message;
		if (incoming.hasPeerResponse()) {
			super.fromProtobuf(incoming.getPeerResponse());
		}
		if (incoming.hasAuthorizeRules()) {
			// A fresh AuthorizeRules is filled from the protobuf before it replaces the field, so
			// a throw in fromProtobuf leaves the old rules in place.
			AuthorizeRules newRules = new AuthorizeRules();
			newRules.fromProtobuf(incoming.getAuthorizeRules());
			rules = newRules;
		}
		// An empty list leaves the existing properties alone; otherwise a new Properties replaces
		// them, and a key that repeats keeps its last value.
		if (incoming.getPropertiesCount() > 0) {
			properties = new Properties();
			for (CoreStructure.KeyValuePair kvPair : incoming.getPropertiesList()) {
				properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
			}
		}
	}

}
