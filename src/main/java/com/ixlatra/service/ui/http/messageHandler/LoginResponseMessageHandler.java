/*
 * On a successful login, issues a new HTTP auth token into the response, resets the interaction id
 * and publishes a session start. When HTTP auth is disabled, or the login failed, the response is
 * left untouched and no event is published.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.IMessage;

public class LoginResponseMessageHandler extends AResponseMessageHandler {

    public LoginResponseMessageHandler(final CPService app) {
        super(app);
    }

    @Override
    public void handle(final IMessage request, final IHttpMessage response) throws HttpHandlerException {
        if (!app.getUI().isHttpAuthDisabled()) {
            final LoginResponseMessage responseMsg = (LoginResponseMessage) response;

            if (responseMsg.isSuccess()) {
                // A new token is created only after a successful login. Its value is sent as a
                // string so the client can present it on later requests.
                final AuthTokenStore.AuthToken token = app.getUI().getHttpTokenAuthorizer().createToken();

                final String tokenValue = String.valueOf(token.getValue());
                responseMsg.setHttpToken(tokenValue);

                // The interaction id is reset before publishing, so the session-start event
                // carries the new id. The event also carries the configured UI locale.
                final String interactionId = app.getUI().getHttpTokenAuthorizer().resetInteractionId();
                final String locale = app.getConfig().serviceUI.getLocale().toString();
                app.getAppEventPublisher().publishSessionStart(interactionId, locale, true);
            }
        }
    }

}
