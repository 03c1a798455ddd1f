/*
 * A service response that holds a configuration XML string set through setConfigXml. fromObject
 * first lets the base class copy its own fields, then copies the XML string from the other
 * instance.
 */
package com.ixlatra.service.ui.message;

public class UpdateConfigResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 2794842053030245687L;

    private String config;

    public String getConfigXml() {
        return this.config;
    }

    public void setConfigXml(String config) {
        this.config = config;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        UpdateConfigResponseMessage msg = (UpdateConfigResponseMessage) o;
        config = msg.config;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
