package com.ixlatra.common.cpc.message;

import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.Properties;

/**
 * Login request sent to the authority: a manual login with the user's password and new backup
 * keys, or an automatic one with the stored login key. Built with {@link Builder}; the authority
 * answers with CPCLoginResponseMessage.
 */
public class CPCLoginMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = 4315250829657011522L;

    public enum LoginType {
        MANUAL, AUTO
    }

    private LoginType loginType;
    private String username;
    private String password;
    private long guid;
    private String appCode;
    private boolean register;
    private String firstName;
    private String lastName;
    private String registrationKey;
    private String computerName;
    private String address;
    private int port;
    private OrgType orgType;
    private ComputerType computerType;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private MD5Value dataKeyChecksum;
    private String productVersion;
    private Long configDate;
    private long socialNetworkDate;
    private String ssoAuthToken;
    private String challengeResponse;
    private String externalAuthenticatorSessionId;
    private DataKey loginKey;
    private Long authDate;
    private X509PublicKey transportPublicKey;
    private Properties properties = new Properties();

    public CPCLoginMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setChallengeResponse(String challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    public void setExternalAuthenticatorSessionId(String externalAuthenticatorSessionId) {
        this.externalAuthenticatorSessionId = externalAuthenticatorSessionId;
    }

    @Override
    public void fromObject(Object o) {
        CPCLoginMessage msg = (CPCLoginMessage) o;
        this.loginType = msg.loginType;
        this.username = msg.username;
        this.password = msg.password;
        this.guid = msg.guid;
        this.appCode = msg.appCode;
        this.register = msg.register;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.registrationKey = msg.registrationKey;
        this.computerName = msg.computerName;
        this.address = msg.address;
        this.port = msg.port;
        this.orgType = msg.orgType;
        this.computerType = msg.computerType;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
        this.dataKeyChecksum = msg.dataKeyChecksum;
        this.productVersion = msg.productVersion;
        this.configDate = msg.configDate;
        this.socialNetworkDate = msg.socialNetworkDate;
        this.ssoAuthToken = msg.ssoAuthToken;
        this.challengeResponse = msg.challengeResponse;
        this.externalAuthenticatorSessionId = msg.externalAuthenticatorSessionId;
        this.loginKey = msg.loginKey;
        this.authDate = msg.authDate;
        this.transportPublicKey = msg.transportPublicKey;
        this.properties = msg.properties;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CPCLoginMessage[");
        buffer.append("loginType = ").append(loginType);
        buffer.append(" username = ").append(username);
        // The password is masked and the keys are left out, so no secret reaches a log line.
        buffer.append(" password = ").append(StringHasher.logPassword(password));
        buffer.append(" guid = ").append(guid);
        buffer.append(" appCode = ").append(appCode);
        buffer.append(" register = ").append(register);
        buffer.append(" computerName = ").append(computerName);
        buffer.append(" address = ").append(address).append(":").append(port);
        buffer.append(" orgType = ").append(orgType);
        buffer.append(" computerType = ").append(computerType);
        buffer.append(" productVersion = ").append(productVersion);
        buffer.append(" configDate = ").append(configDate);
        buffer.append(" socialNetworkDate = ").append(socialNetworkDate);
        buffer.append(" authDate = ").append(authDate);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Collects the fields of a login request; build() hands out the message.
     */
    public static class Builder {

        private final CPCLoginMessage msg = new CPCLoginMessage();

        public Builder(LoginType loginType) {
            msg.loginType = loginType;
        }

        public Builder username(String username) {
            msg.username = username;
            return this;
        }

        public Builder password(String password) {
            msg.password = password;
            return this;
        }

        public Builder guid(long guid) {
            msg.guid = guid;
            return this;
        }

        public Builder appCode(String appCode) {
            msg.appCode = appCode;
            return this;
        }

        public Builder register(boolean register) {
            msg.register = register;
            return this;
        }

        public Builder firstName(String firstName) {
            msg.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            msg.lastName = lastName;
            return this;
        }

        public Builder registrationKey(String registrationKey) {
            msg.registrationKey = registrationKey;
            return this;
        }

        public Builder computerName(String computerName) {
            msg.computerName = computerName;
            return this;
        }

        public Builder adddress(String address) {
            msg.address = address;
            return this;
        }

        public Builder port(int port) {
            msg.port = port;
            return this;
        }

        public Builder orgType(OrgType orgType) {
            msg.orgType = orgType;
            return this;
        }

        public Builder computerType(ComputerType computerType) {
            msg.computerType = computerType;
            return this;
        }

        public Builder dataKey(DataKey dataKey) {
            msg.dataKey = dataKey;
            return this;
        }

        public Builder secureDataKey(SecureDataKey secureDataKey) {
            msg.secureDataKey = secureDataKey;
            return this;
        }

        public Builder dataKeyChecksum(MD5Value dataKeyChecksum) {
            msg.dataKeyChecksum = dataKeyChecksum;
            return this;
        }

        public Builder productVersion(String productVersion) {
            msg.productVersion = productVersion;
            return this;
        }

        public Builder configDate(Long configDate) {
            msg.configDate = configDate;
            return this;
        }

        public Builder socialNetworkDate(long socialNetworkDate) {
            msg.socialNetworkDate = socialNetworkDate;
            return this;
        }

        public Builder ssoAuthToken(String ssoAuthToken) {
            msg.ssoAuthToken = ssoAuthToken;
            return this;
        }

        public Builder challengeResponse(String challengeResponse) {
            msg.challengeResponse = challengeResponse;
            return this;
        }

        public Builder externalAuthenticatorSessionId(String externalAuthenticatorSessionId) {
            msg.externalAuthenticatorSessionId = externalAuthenticatorSessionId;
            return this;
        }

        public Builder loginKey(DataKey loginKey) {
            msg.loginKey = loginKey;
            return this;
        }

        public Builder authDate(Long authDate) {
            msg.authDate = authDate;
            return this;
        }

        public CPCLoginMessage build() {
            return msg;
        }
    }
}
