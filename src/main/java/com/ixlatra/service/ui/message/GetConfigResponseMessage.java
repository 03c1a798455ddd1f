/*
 * Response that carries configuration text, an ad feed URL, a sender email and a consumer key and
 * secret pair, usable over HTTP and as a web-socket event. Values arrive through setters,
 * fromObject copies them between instances, and toJson leaves all of them out.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;

public class GetConfigResponseMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 8383454285159579787L;

    private String config;
    private String adFeedUrl;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;

    /**
     * This getter and the setter below read and write the field config, which is the name that
     * toJson excludes.
     */
    public String getConfigXml() {
        return config;
    }

    public void setConfigXml(String config) {
        this.config = config;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The superclass copy runs first, and this cast throws ClassCastException if o is another
        // type.
        GetConfigResponseMessage msg = (GetConfigResponseMessage) o;
        this.config = msg.config;
        this.adFeedUrl = msg.adFeedUrl;
        this.senderEmail = msg.senderEmail;
        this.twitterConsumerKey = msg.twitterConsumerKey;
        this.twitterConsumerSecret = msg.twitterConsumerSecret;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // The exclusions are field-name strings, so the five fields declared here and errors stay
        // out of the JSON, and these strings must be changed whenever one of those fields is
        // renamed.
        final String json = new RestJsonBuilder()
                .excludeFields("config", "adFeedUrl", "senderEmail", "twitterConsumerKey", "twitterConsumerSecret", "errors")
                .create().toJson(this);
        return json;
    }
}
