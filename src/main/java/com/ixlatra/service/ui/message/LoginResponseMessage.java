package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.LoginResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;

import java.util.Properties;

/**
 * Outcome of a LoginRequestMessage, with the properties the UI needs for a retry.
 */
@ResponseMessageHandler(LoginResponseMessageHandler.class)
public class LoginResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 5384128301316640916L;

    public enum Property {
        TWO_FACTOR_PROMPT
    }

    private Properties properties = new Properties();
    private String externalAuthenticatorSessionKey;
    private String httpToken;

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public String getExternalAuthenticatorSessionKey() {
        return externalAuthenticatorSessionKey;
    }

    public void setExternalAuthenticatorSessionKey(String externalAuthenticatorSessionKey) {
        this.externalAuthenticatorSessionKey = externalAuthenticatorSessionKey;
    }

    public void setHttpToken(String httpToken) {
        this.httpToken = httpToken;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoginResponseMessage msg = (LoginResponseMessage) o;
        this.properties = msg.properties;
        this.externalAuthenticatorSessionKey = msg.externalAuthenticatorSessionKey;
        this.httpToken = msg.httpToken;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
