/*
 * Holds the reply a client gets after logging in: license, login and backup keys, account details,
 * alert flags, configuration and a string property map. State enters an instance through setters,
 * through fromObject copying another instance, or through fromProtobuf reading a
 * LegacyMessages.CPCLoginResponseMessage, and toProtobuf writes the same state back out. The QA
 * backup key and the welcome-alert flag have no fields; they live as text entries in the property
 * map and travel wherever the map goes. The parent class supplies the success state and the
 * peer-response part, reached through the super calls in fromObject, toString and both protobuf
 * methods.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/**
 * Login reply sent to a client. It carries the license, login and backup keys, account details and
 * a free-form property map. Fields are moved both by fromObject and by protobuf, so a new field
 * has to be added to both paths, as well as to equals and hashCode.
 */
public class CPCLoginResponseMessage extends CPCResponseMessage implements ISecureMessage, IProtobufSerializable {

    /**
     * getRemoteId returns this value as the message id, so changing it changes the id on the wire.
     */
    private static final long serialVersionUID = 136962048763636368L;
    /**
     * Property key for the QA key's text form, shared by getSecureDataKeyQA and setBackupKeys.
     * Values that arrive as protobuf key-value pairs are read under this same name, so renaming it
     * stops older senders' QA keys from being found.
     */
    private static final String SECURE_DATA_KEY_QA = "secureDataKeyQA";

    private CPLicense license;
    /**
     * Set on its own through setLoginKey, while dataKey and secureDataKey have no single setters
     * and change only together through setBackupKeys, fromObject or fromProtobuf.
     */
    private DataKey loginKey;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;

    public static enum Property {
        TWO_FACTOR_PROMPT
    }

    // once a day
    private long reauthorizeInterval = 86400000;
    /**
     * Defaults to 0, and toProtobuf always writes it, so a zero user id is still sent rather than
     * left absent.
     */
    private int userId;
    private String orgName;
    private CPCSocialNetworkChangedMessage social;
    /**
     * Null means no configuration date; toProtobuf then leaves the field unset and toString prints
     * "null".
     */
    private Long configDate;
    /**
     * toString reports only whether this is non-null, never its text.
     */
    private String configXml;
    private long authDate;
    /**
     * Null when no new guid is given; toString lists it only when set.
     */
    private Long newGuid;
    /**
     * Both alert flags default to false and are always written by toProtobuf, so a receiver always
     * overwrites its own values with them.
     */
    private boolean showReassignIdentityAlert = false;
    private boolean showDuplicateIdentityAlert = false;
    /**
     * Read and written through the ...SessionKey accessors; the protobuf field carries the same
     * value under the session id name.
     */
    private String externalAuthenticatorSessionId;
    /**
     * Also carries values that have no field of their own, such as the secure data key QA and the
     * welcome-alert flag. fromObject and fromProtobuf may replace this map rather than fill it.
     */
    private Properties properties = new Properties();

    /**
     * Deprecated but still copied by fromObject, serialized, compared in equals and hashed;
     * toString shows only whether it has a value.
     */
    @Deprecated
    private String password;
    /**
     * The array passed to setPasswordSalt is stored as is, and equals and hashCode use its
     * contents rather than its identity.
     */
    @Deprecated
    private byte[] passwordSalt;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public CPLicense getLicense() {
        return license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    /**
     * Returns null when the property is absent or has no value, so callers must check for null.
     */
    public SecureDataKeyQA getSecureDataKeyQA() {
        // Properties.getProperty returns null for a missing key, which the branch below turns into
        // a null result.
        String keyString = getProperty(SECURE_DATA_KEY_QA);
        if (LangUtils.hasValue(keyString)) {
            // Parses the text that setBackupKeys stored from SecureDataKeyQA.toProperty.
            return SecureDataKeyQA.fromProperty(keyString);
        }
        return null;
    }

    /**
     * The QA key is kept in the property map. Passing null removes any earlier value, so a stale
     * key is never reported.
     */
    public void setBackupKeys(DataKey dataKey, SecureDataKey secureDataKey, SecureDataKeyQA secureDataKeyQA) {
        // Both keys are assigned as given, so passing null clears them.
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        if (secureDataKeyQA != null) {
            setProperty(SECURE_DATA_KEY_QA, secureDataKeyQA.toProperty());
        } else {
            properties.remove(SECURE_DATA_KEY_QA);
        }
    }

    public void setLoginKey(DataKey key) {
        this.loginKey = key;
    }

    public DataKey getLoginKey() {
        return loginKey;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    @Deprecated
    public String getPassword() {
        return password;
    }

    @Deprecated
    public byte[] getPasswordSalt() {
        return passwordSalt;
    }

    @Deprecated
    public void setPassword(String password) {
        this.password = password;
    }

    @Deprecated
    public void setPasswordSalt(byte[] salt) {
        this.passwordSalt = salt;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * The default is returned only when the key is missing; a value stored under the key, even an
     * empty one, is returned as is.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Properties is a Hashtable, so a null name or value throws NullPointerException here.
     */
    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /**
     * Returns the live map, not a copy, so entries added through it show up in toProtobuf, equals
     * and hashCode.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Copies the entries into the existing map and does not keep the caller's map. Later changes
     * to the argument have no effect here.
     */
    public void setProperties(Properties properties) {
        // Clearing first makes the map match the argument exactly, with no leftover keys such as
        // an old QA key.
        this.properties.clear();
        // A null argument makes putAll throw NullPointerException after the clear, leaving this
        // map empty.
        this.properties.putAll(properties);
    }

    public Long getConfigDate() {
        return configDate;
    }

    public void setConfigDate(Long configDate) {
        this.configDate = configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public void setSocial(CPCSocialNetworkChangedMessage social) {
        this.social = social;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    public void setAuthDate(long authDate) {
        this.authDate = authDate;
    }

    public long getAuthDate() {
        return authDate;
    }

    public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public void setShowReassignIdentityAlert(boolean showReassignIdentityAlert) {
        this.showReassignIdentityAlert = showReassignIdentityAlert;

    }

    public boolean isShowReassignIdentityAlert() {
        return showReassignIdentityAlert;
    }

    public void setShowDuplicateIdentityAlert(boolean showDuplicateIdentityAlert) {
        this.showDuplicateIdentityAlert = showDuplicateIdentityAlert;

    }

    public boolean isShowDuplicateIdentityAlert() {
        return showDuplicateIdentityAlert;
    }

    /**
     * The parameter name is reused, but it sets only the welcome flag, stored as "true" or
     * "false".
     */
    public void setShowWelcomeAlert(boolean showWelcomeAlert) {
        // Kept only in the property map, so it reaches the wire as one of the key-value pairs and
        // counts in equals only through the map.
        setProperty("cpc.showWelcomeAlert", new Boolean(showWelcomeAlert).toString());

    }

    /**
     * Missing or empty means false. Any text other than "true" (case ignored) also gives false.
     */
    public boolean isShowWelcomeAlert() {
        String propertyValue = getProperty("cpc.showWelcomeAlert");
        if (LangUtils.hasValue(propertyValue)) {
            return new Boolean(propertyValue);
        }
        return false;
    }

    public void setExternalAuthenticatorSessionKey(String externalAuthenticatorSessionKey) {
        this.externalAuthenticatorSessionId = externalAuthenticatorSessionKey;
    }

    public String getExternalAuthenticatorSessionKey() {
        return externalAuthenticatorSessionId;
    }

    /**
     * Copies by reference. The properties map is then shared with the source, so a setProperty on
     * either object changes both.
     */
    @Override
    public void fromObject(Object o) {
        // Parent state is copied first; if o is not a CPCLoginResponseMessage the cast below
        // throws ClassCastException after the parent fields have already changed.
        super.fromObject(o);

        CPCLoginResponseMessage msg = (CPCLoginResponseMessage) o;
        // The license, keys, social message and salt array are assigned by reference, so the two
        // messages share those objects.
        this.license = msg.license;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
        this.loginKey = msg.loginKey;
        this.reauthorizeInterval = msg.reauthorizeInterval;
        this.userId = msg.userId;
        this.orgName = msg.orgName;
        this.properties = msg.properties;
        this.password = msg.password;
        this.passwordSalt = msg.passwordSalt;
        this.social = msg.social;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
        this.authDate = msg.authDate;
        this.newGuid = msg.newGuid;
        this.showReassignIdentityAlert = msg.showReassignIdentityAlert;
        this.showDuplicateIdentityAlert = msg.showDuplicateIdentityAlert;
        this.externalAuthenticatorSessionId = msg.externalAuthenticatorSessionId;
    }

    @Override
    public String toString() {
        // The no-argument form includes the social message.
        return toString(true);
    }

    /**
     * Key toString output is included, and the deprecated password shows only as present or
     * absent. Failed responses fall back to the parent's text, with none of these fields.
     */
    public String toString(boolean includeSocial) {
        // isSuccess comes from the parent; only successful responses list the fields below.
        if (isSuccess()) {
            StringBuffer buffer = new StringBuffer();
            // hashCode is overridden and value-based, so two equal messages print the same number
            // here.
            buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
            buffer.append("authDate=").append(authDate);
            buffer.append(", userId=").append(userId);
            // String append prints "null" for a missing license, while the keys below are left out
            // entirely when null.
            buffer.append(", license=").append(license);
            if (null != loginKey) {
                buffer.append(", loginKey=" + loginKey.toString());
            }
            if (null != dataKey) {
                buffer.append(", dataKey=" + dataKey.toString());
            }
            if (null != secureDataKey) {
                buffer.append(", secureDataKey=" + secureDataKey.toString());
            }
            buffer.append(", orgName=").append(orgName);
            buffer.append(", passwordExists=").append(LangUtils.hasValue(password));
            buffer.append(", reauthorizeInterval=").append(reauthorizeInterval);
            if (newGuid != null) {
                buffer.append(", newGuid=").append(newGuid);
            }
            if (showReassignIdentityAlert) {
                buffer.append(", showReassignIdentityAlert");
            }
            if (showDuplicateIdentityAlert) {
                buffer.append(", showDuplicateIdentityAlert");
            }
            buffer.append(", configDate=").append(configDate);
            // Only the presence of the configuration text is shown, keeping a possibly large XML
            // string out of the output.
            buffer.append(", hasConfigXml=").append(configXml != null);
            if (includeSocial) {
                buffer.append(", social=").append(social);
            }
            // The parent's own text is nested inside these brackets.
            buffer.append(", super=" + super.toString());
            // The session key is printed in full.
            buffer.append(", externalAuthenticatorSessionKey=").append(externalAuthenticatorSessionId);
            buffer.append(" ]");
            return buffer.toString();
        }
        return super.toString();
    }

    /**
     * Covers the same fields as equals. The deprecated password fields are included, and so is the
     * property map, which holds the welcome and QA values.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the two 32-bit halves of the long together, the usual Long.hashCode scheme.
        result = prime * result + (int) (authDate ^ (authDate >>> 32));
        result = prime * result + ((configDate == null) ? 0 : configDate.hashCode());
        result = prime * result + ((configXml == null) ? 0 : configXml.hashCode());
        result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
        result = prime * result + ((externalAuthenticatorSessionId == null) ? 0 : externalAuthenticatorSessionId.hashCode());
        result = prime * result + ((license == null) ? 0 : license.hashCode());
        result = prime * result + ((loginKey == null) ? 0 : loginKey.hashCode());
        result = prime * result + ((newGuid == null) ? 0 : newGuid.hashCode());
        result = prime * result + ((orgName == null) ? 0 : orgName.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        // Arrays.hashCode returns 0 for a null array and hashes contents, matching the
        // Arrays.equals check in equals.
        result = prime * result + Arrays.hashCode(passwordSalt);
        // Hashtable hashing is content-based, so two maps with the same entries hash alike.
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
        result = prime * result + (int) (reauthorizeInterval ^ (reauthorizeInterval >>> 32));
        result = prime * result + ((secureDataKey == null) ? 0 : secureDataKey.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (showDuplicateIdentityAlert ? 1231 : 1237);
        result = prime * result + (showReassignIdentityAlert ? 1231 : 1237);
        result = prime * result + ((social == null) ? 0 : social.hashCode());
        result = prime * result + userId;
        return result;
    }

    /**
     * Compares every field of this class, with an exact class match. Fields of the parent class
     * are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so a subclass instance never equals a CPCLoginResponseMessage even
        // when every field matches.
        if (getClass() != obj.getClass())
            return false;
        CPCLoginResponseMessage other = (CPCLoginResponseMessage) obj;
        if (authDate != other.authDate)
            return false;
        if (configDate == null) {
            if (other.configDate != null)
                return false;
        } else
            if (!configDate.equals(other.configDate))
                return false;
        if (configXml == null) {
            if (other.configXml != null)
                return false;
        } else
            if (!configXml.equals(other.configXml))
                return false;
        if (dataKey == null) {
            if (other.dataKey != null)
                return false;
        } else
            if (!dataKey.equals(other.dataKey))
                return false;
        if (externalAuthenticatorSessionId == null) {
            if (other.externalAuthenticatorSessionId != null)
                return false;
        } else
            if (!externalAuthenticatorSessionId.equals(other.externalAuthenticatorSessionId))
                return false;
        if (license == null) {
            if (other.license != null)
                return false;
        } else
            if (!license.equals(other.license))
                return false;
        if (loginKey == null) {
            if (other.loginKey != null)
                return false;
        } else
            if (!loginKey.equals(other.loginKey))
                return false;
        if (newGuid == null) {
            if (other.newGuid != null)
                return false;
        } else
            if (!newGuid.equals(other.newGuid))
                return false;
        if (orgName == null) {
            if (other.orgName != null)
                return false;
        } else
            if (!orgName.equals(other.orgName))
                return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else
            if (!password.equals(other.password))
                return false;
        // Arrays.equals compares contents and treats two null arrays as equal.
        if (!Arrays.equals(passwordSalt, other.passwordSalt))
            return false;
        // Maps compare by their entries, so a map rebuilt by fromProtobuf equals one built by
        // setters when the pairs match.
        if (properties == null) {
            if (other.properties != null)
                return false;
        } else
            if (!properties.equals(other.properties))
                return false;
        if (reauthorizeInterval != other.reauthorizeInterval)
            return false;
        if (secureDataKey == null) {
            if (other.secureDataKey != null)
                return false;
        } else
            if (!secureDataKey.equals(other.secureDataKey))
                return false;
        if (showDuplicateIdentityAlert != other.showDuplicateIdentityAlert)
            return false;
        if (showReassignIdentityAlert != other.showReassignIdentityAlert)
            return false;
        if (social == null) {
            if (other.social != null)
                return false;
        } else
            if (!social.equals(other.social))
                return false;
        if (userId != other.userId)
            return false;
        return true;
    }

    /**
     * Null fields are left unset, so fromProtobuf keeps its defaults for them. Primitive fields
     * are always written, even when zero.
     */
    public Message toProtobuf() {
        // Fields are written in an order independent of the proto's field numbers; the builder's
        // layout sets the wire order.
        LegacyMessages.CPCLoginResponseMessage.Builder builder = LegacyMessages.CPCLoginResponseMessage.newBuilder();

        // The parent part is always written, so the receiver's hasPeerResponse branch finds it.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());

        if (license != null) {
            // The license is written in its own protobuf form; fromProtobuf rebuilds it through a
            // new CPLicense.
            builder.setLicense((LegacyStructure.LegacyLicense) license.toProtobuf());
        }
        if (loginKey != null) {
            // ByteString.copyFrom copies the bytes, so changing the key's array after this call
            // does not alter the built message.
            builder.setLoginKey(ByteString.copyFrom(loginKey.array()));
        }
        if (dataKey != null) {
            builder.setDataKey(ByteString.copyFrom(dataKey.array()));
        }
        if (secureDataKey != null) {
            builder.setSecureDataKey(ByteString.copyFrom(secureDataKey.array()));
        }
        if (password != null) {
            builder.setPassword(password);
        }
        if (passwordSalt != null) {
            builder.setPasswordSalt(ByteString.copyFrom(passwordSalt));
        }
        // Always written, so a receiver's fromProtobuf always replaces its one-day default with
        // this value.
        builder.setReauthorizeInterval(reauthorizeInterval);
        builder.setUserId(userId);

        if (orgName != null) {
            builder.setOrgName(orgName);
        }
        if (social != null) {
            // The social message serializes itself; the cast expects its protobuf type to be the
            // legacy social-network message.
            builder.setSocialNetworkChangedMessage((LegacyMessages.CPCSocialNetworkChangedMessage) social.toProtobuf());
        }
        if (configDate != null) {
            builder.setConfigDate(configDate);
        }
        if (configXml != null) {
            builder.setConfigXml(configXml);
        }
        builder.setAuthDate(authDate);
        if (newGuid != null) {
            builder.setNewGuid(newGuid);
        }

        if (externalAuthenticatorSessionId != null) {
            builder.setExternalAuthenticatorSessionId(externalAuthenticatorSessionId);
        }

        builder.setShowReassignIdentityAlert(showReassignIdentityAlert);
        builder.setShowDuplicateIdentityAlert(showDuplicateIdentityAlert);

        if (properties != null) {
            // Each value is encoded as UTF-8 bytes. Only string keys and values are listed by
            // propertyNames, and defaults are included.
            for (Object key : Collections.list(properties.propertyNames())) {
                CoreStructure.KeyValuePair.Builder kvPair = CoreStructure.KeyValuePair.newBuilder();
                // The key is cast to String for getProperty; fromProtobuf decodes the value with
                // toStringUtf8, the inverse of copyFromUtf8, so text survives the round trip.
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }

        // The check runs only when assertions are enabled.
        assert builder.isInitialized();
        // build throws if any required field is still unset, whether or not assertions are on.
        return builder.build();
    }

    /**
     * Only fields present in the message overwrite the current values, so absent fields keep what
     * this object already held.
     */
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejected before any field changes, so a bad message leaves this object untouched.
        if (message == null || !(message instanceof LegacyMessages.CPCLoginResponseMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCLoginResponseMessage msg = (LegacyMessages.CPCLoginResponseMessage) message;

        if (msg.hasPeerResponse()) {
            // The parent part is restored only when present; otherwise the parent keeps its
            // current state.
            super.fromProtobuf(msg.getPeerResponse());
        }
        if (msg.hasLicense()) {
            // A fresh CPLicense is built each time, so a license object this message held before
            // is not modified.
            license = new CPLicense();
            license.fromProtobuf(msg.getLicense());
        }
        if (msg.hasLoginKey()) {
            // Keys are rebuilt from the raw bytes written by toProtobuf through array().
            loginKey = new DataKey(msg.getLoginKey().toByteArray());
        }
        if (msg.hasDataKey()) {
            dataKey = new DataKey(msg.getDataKey().toByteArray());
        }
        if (msg.hasSecureDataKey()) {
            secureDataKey = new SecureDataKey(msg.getSecureDataKey().toByteArray());
        }
        if (msg.hasPassword()) {
            password = msg.getPassword();
        }
        if (msg.hasPasswordSalt()) {
            passwordSalt = msg.getPasswordSalt().toByteArray();
        }
        if (msg.hasReauthorizeInterval()) {
            reauthorizeInterval = msg.getReauthorizeInterval();
        }
        if (msg.hasUserId()) {
            userId = msg.getUserId();
        }

        if (msg.hasOrgName()) {
            orgName = msg.getOrgName();
        }
        if (msg.hasSocialNetworkChangedMessage()) {
            // The social message is filled in fully before it is assigned, so if its fromProtobuf
            // throws, the old social value stays.
            CPCSocialNetworkChangedMessage s = new CPCSocialNetworkChangedMessage();
            s.fromProtobuf(msg.getSocialNetworkChangedMessage());
            social = s;
        }
        if (msg.hasConfigDate()) {
            // Boxed so that configDate stays null whenever the field is absent.
            configDate = new Long(msg.getConfigDate());
        }
        if (msg.hasConfigXml()) {
            configXml = msg.getConfigXml();
        }
        if (msg.hasAuthDate()) {
            authDate = msg.getAuthDate();
        }
        if (msg.hasNewGuid()) {
            // Boxed for the same reason as configDate; an absent guid leaves newGuid as it was.
            newGuid = new Long(msg.getNewGuid());
        }
        if (msg.hasShowReassignIdentityAlert()) {
            showReassignIdentityAlert = msg.getShowReassignIdentityAlert();
        }
        if (msg.hasShowDuplicateIdentityAlert()) {
            showDuplicateIdentityAlert = msg.getShowDuplicateIdentityAlert();
        }

        // With no entries the current map is left alone. Otherwise it is replaced, not merged, and
        // for a repeated key the last pair wins.
        if (msg.getPropertiesCount() > 0) {
            properties = new Properties();
            for (CoreStructure.KeyValuePair kvPair : msg.getPropertiesList()) {
                // Defaults that toProtobuf listed through propertyNames come back as plain
                // entries, so a map with defaults is flattened by a round trip.
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }

        // Read after the property map, but independent of it; absent means the current session id
        // is kept.
        if (msg.hasExternalAuthenticatorSessionId()) {
            externalAuthenticatorSessionId = msg.getExternalAuthenticatorSessionId();
        }
    }
}
