package com.ixlatra.service.ui.message;

/**
 * Answer to a WebLoginKeyRequestMessage with the key for logging in to the website.
 */
public class WebLoginKeyResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -735380212468577335L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.key = ((WebLoginKeyResponseMessage) o).key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
