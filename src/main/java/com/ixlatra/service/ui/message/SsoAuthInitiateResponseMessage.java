/*
 * Response holding one login URL and a list of string pairs, both set through setters. fromObject
 * copies them after the base response state, and toString prints both.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.Pair;

import java.util.List;

public class SsoAuthInitiateResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 8447265689462001384L;

    private String ssoLoginUrl;
    /**
     * The class gives no meaning to the two halves of each Pair, so producer and reader must agree
     * on the order.
     */
    private List<Pair<String, String>> ssoLoginUrls;

    public SsoAuthInitiateResponseMessage() {
    }

    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return ssoLoginUrls;
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.ssoLoginUrl = ssoLoginUrl;
    }

    public void setSsoLoginUrls(List<Pair<String, String>> ssoLoginUrls) {
        // Stores the caller's list reference as it is, so later changes to that list show through
        // getSsoLoginUrls.
        this.ssoLoginUrls = ssoLoginUrls;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The base state is copied first. The list reference is then shared with o rather than
        // copied, and the cast throws ClassCastException for any other type.
        super.fromObject(o);

        SsoAuthInitiateResponseMessage msg = (SsoAuthInitiateResponseMessage) o;
        ssoLoginUrl = msg.ssoLoginUrl;
        ssoLoginUrls = msg.ssoLoginUrls;
    }

    @Override
    public String toString() {
        // Builds a single line: the class name, "@", the hash code, then both fields inside square
        // brackets.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("ssoLoginUrl=").append(ssoLoginUrl);
        buffer.append("ssoLoginUrls=").append(ssoLoginUrls);
        buffer.append(" ]");
        return buffer.toString();
    }
}
