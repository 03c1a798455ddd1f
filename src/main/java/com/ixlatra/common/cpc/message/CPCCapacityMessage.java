/*
 * Request carrying a list of destination GUIDs; fromObject takes the list from another instance,
 * and toString prints it.
 */
package com.ixlatra.common.cpc.message;

import java.util.List;

public class CPCCapacityMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -8334467136205191450L;

    private List<Long> destinationGuids;

    public CPCCapacityMessage() {
    }

    public CPCCapacityMessage(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }

    public List<Long> getDestinationGuids() {
        return destinationGuids;
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // List.toString gives, for example, destinationGuids=[41, 42], or null when no list was
        // set.
        buffer.append("destinationGuids=").append(this.destinationGuids);
        buffer.append(" ]");
        return buffer.toString();
    }

    public void fromObject(Object o) {
        // The list object is shared with o, not copied, and super.fromObject is not called.
        CPCCapacityMessage msg = (CPCCapacityMessage) o;
        this.destinationGuids = msg.destinationGuids;
    }

}
