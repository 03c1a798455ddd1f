/*
 * Holds one user's numeric id, screen name and access token pair as a request message. Values are
 * set by the full constructor or copied from another instance through fromObject, and are only
 * read afterwards through the getters.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Carries a user's screen name, id and access token pair to the service.
 */
public class SetupTwitterRequestMessage extends RequestMessage implements IServiceMessage {

    /**
     * Also serves as this message type's remote id, so changing it changes what getRemoteId
     * reports.
     */
    private static final long serialVersionUID = -3337584261925108442L;

    private String screenName;
    private long userId;
    private String accessToken;
    private String accessTokenSecret;

    public SetupTwitterRequestMessage() {
    }

    public SetupTwitterRequestMessage(long userId, String screenName, String accessToken, String accessTokenSecret) {
        this.screenName = screenName;
        this.userId = userId;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type, and a null argument fails with
        // NullPointerException when its fields are read.
        SetupTwitterRequestMessage msg = (SetupTwitterRequestMessage) o;
        this.screenName = msg.screenName;
        this.userId = msg.userId;
        this.accessToken = msg.accessToken;
        this.accessTokenSecret = msg.accessTokenSecret;
    }

    @Override
    public long getRemoteId() {
        // Every instance returns the same class-wide constant, never a per-message value.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@").append(hashCode()).append("[");
        // Prints "***" when a token is set and "null" when it is absent, so log output shows
        // presence without the secret text.
        builder.append("accessToken=").append(accessToken == null ? null : "***");
        builder.append(", accessTokenSecret=").append(accessTokenSecret == null ? null : "***");
        builder.append(", screenName=").append(screenName);
        builder.append(", userId=").append(userId);
        builder.append("]");
        return builder.toString();
    }
}
