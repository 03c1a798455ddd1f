/*
 * Service reply holding a list of strings, filled through the constructor, through add, or by
 * copying another reply in fromObject; getValues returns the live list rather than a copy.
 */
package com.ixlatra.service.ui.message;

import java.util.ArrayList;
import java.util.List;

public class WirelessNetworksResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 3392088156097880706L;

    private final List<String> values = new ArrayList<>();

    public WirelessNetworksResponseMessage() {
        super();
    }

    public WirelessNetworksResponseMessage(List<String> values) {
        super();
        this.values.addAll(values);
    }

    public void add(String value) {
        this.values.add(value);
    }

    public List<String> getValues() {
        return this.values;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The argument must be a WirelessNetworksResponseMessage, or the cast throws
        // ClassCastException; its values are appended after any already held.
        final WirelessNetworksResponseMessage msg = (WirelessNetworksResponseMessage) o;
        this.values.addAll(msg.values);
    }

}
