/*
 * Response carrying sign-on URLs, a single URL and a list of string pairs, both set through
 * setters and copied across by fromObject after the base response fields.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.utils.Pair;

import java.util.List;

public class CPCSsoAuthInitiateResponseMessage extends CPCResponseMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = 3710191545672908050L;

    private String ssoLoginUrl;
    private List<Pair<String, String>> ssoLoginUrls;


    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return ssoLoginUrls;
    }

    public void setSsoLoginUrl(String url) {
        this.ssoLoginUrl = url;
    }

    public void setSsoLoginUrls(List<Pair<String, String>> ssoLoginUrls) {
        this.ssoLoginUrls = ssoLoginUrls;
    }

    /**
     * Returns serialVersionUID as the remote id, so changing that constant also changes the id
     * this message is known by.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The cast throws ClassCastException for any other type, and the list is taken by
        // reference rather than rebuilt.
        final CPCSsoAuthInitiateResponseMessage msg = (CPCSsoAuthInitiateResponseMessage) o;
        this.ssoLoginUrl = msg.ssoLoginUrl;
        this.ssoLoginUrls = msg.ssoLoginUrls;
    }
}
