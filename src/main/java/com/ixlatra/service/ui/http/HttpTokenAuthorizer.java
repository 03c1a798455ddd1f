package com.ixlatra.service.ui.http;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.utils.LangUtils;

import java.security.SecureRandom;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Issues the auth tokens of the HTTP UI and checks the token a request carries in its
 * Authorization header.
 */
public class HttpTokenAuthorizer {

    public static final String TOKEN_HEADER = "Authorization";

    private static final int MAX_TOKENS = 20;

    private final SecureRandom random = new SecureRandom();
    private final AuthTokenStore store;
    private volatile String interactionId = UUID.randomUUID().toString();

    public HttpTokenAuthorizer(UIController ui, ServiceUIConfig serviceUIConfig, ServiceModel serviceModel) {
        this.store = new AuthTokenStore(ui, serviceUIConfig, serviceModel, MAX_TOKENS);
    }

    public AuthTokenStore.AuthToken createToken() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        final StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            value.append(String.format("%02x", b));
        }
        final AuthTokenStore.AuthToken token = new AuthTokenStore.AuthToken(value.toString());
        store.add(token);
        return token;
    }

    public boolean isTokenValid(String token) {
        return LangUtils.hasValue(token) && store.get(new AuthTokenStore.AuthToken(token)) != null;
    }

    public boolean isAuthorized(HttpServletRequest request) {
        return isTokenValid(request.getHeader(TOKEN_HEADER));
    }

    public String getInteractionId() {
        return interactionId;
    }

    public String resetInteractionId() {
        interactionId = UUID.randomUUID().toString();
        return interactionId;
    }

    public void clearTokens() {
        store.clear();
    }

    public void registerAuthTokenRemovedListener(AuthTokenStore.AuthToken token, AuthTokenStore.IAuthTokenRemovedListener listener) {
        store.registerAuthTokenRemovedListener(token, listener);
    }

    public void unregisterAuthTokenRemovedListener(AuthTokenStore.AuthToken token) {
        store.unregisterAuthTokenRemovedListener(token);
    }
}
