/*
 * Request carrying a user's id, screen name, access token and token secret for a Twitter setup.
 */
package com.ixlatra.common.cpc.message;

public class CPCSetupTwitterRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -1058793911144909440L;

    private String screenName;
    private long userId;
    private String accessToken;
    private String accessTokenSecret;

    public CPCSetupTwitterRequestMessage() {
        super();
    }

    /**
     * Arguments come in the order userId, screenName, accessToken, accessTokenSecret, which
     * differs from the order the fields are declared in.
     */
    public CPCSetupTwitterRequestMessage(long userId, String screenName, String accessToken, String accessTokenSecret) {
        this.userId = userId;
        this.screenName = screenName;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    /**
     * @return the screenName
     */
    public String getScreenName() {
        return this.screenName;
    }

    /**
     * @return the userId
     */
    public long getUserId() {
        return this.userId;
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * @return the accessTokenSecret
     */
    public String getAccessTokenSecret() {
        return this.accessTokenSecret;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all four fields, including the token strings; a source of another type throws
        // ClassCastException.
        CPCSetupTwitterRequestMessage msg = (CPCSetupTwitterRequestMessage) o;
        this.screenName = msg.screenName;
        this.userId = msg.userId;
        this.accessToken = msg.accessToken;
        this.accessTokenSecret = msg.accessTokenSecret;
    }

    @Override
    public long getRemoteId() {
        return CPCSetupTwitterRequestMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        // token values are masked so they never end up in logs
        builder.append("[accessToken=");
        // A null token prints as null and a set one as the mask, so logs show whether a token is
        // present without showing its value.
        builder.append(this.accessToken == null ? null : "****");
        builder.append(", accessTokenSecret=");
        builder.append(this.accessTokenSecret == null ? null : "****");
        builder.append(", screenName=");
        // Screen name and user id are printed unmasked, giving for example "[accessToken=****,
        // accessTokenSecret=null, screenName=x, userId=7]".
        builder.append(this.screenName);
        builder.append(", userId=");
        builder.append(this.userId);
        builder.append("]");
        return builder.toString();
    }
}
