package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.crypto.StringHasher;

/**
 * Login or registration request from a UI; the service answers with a LoginResponseMessage once
 * the authority has replied.
 */
@ResponseType(LoginResponseMessage.class)
public class LoginRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 1823744092215436622L;

    private String firstName;
    private String lastName;
    private String username;
    private String password;
    private boolean register;
    private String registrationKey;
    private String serverAddress;
    private String ssoAuthToken;
    private String externalAuthenticatorSessionId;
    private String challengeResponse;

    public LoginRequestMessage() {
    }

    public LoginRequestMessage(String firstName, String lastName, String username, String password, boolean register,
            String registrationKey, String serverAddress, String ssoAuthToken) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.password = password;
        this.register = register;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
        this.ssoAuthToken = ssoAuthToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getSsoAuthToken() {
        return ssoAuthToken;
    }

    public String getExternalAuthenticatorSessionId() {
        return externalAuthenticatorSessionId;
    }

    public void setExternalAuthenticatorSessionId(String externalAuthenticatorSessionId) {
        this.externalAuthenticatorSessionId = externalAuthenticatorSessionId;
    }

    public String getChallengeResponse() {
        return challengeResponse;
    }

    public void setChallengeResponse(String challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    @Override
    public void fromObject(Object o) {
        final LoginRequestMessage msg = (LoginRequestMessage) o;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.username = msg.username;
        this.password = msg.password;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.serverAddress = msg.serverAddress;
        this.ssoAuthToken = msg.ssoAuthToken;
        this.externalAuthenticatorSessionId = msg.externalAuthenticatorSessionId;
        this.challengeResponse = msg.challengeResponse;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "username=" + username + ", password=" + StringHasher.logPassword(password) + ", register="
                + register + ", serverAddress=" + serverAddress;
    }
}
