/*
 * Request carrying a single alert; fromObject takes it from another instance, and toString prints
 * it between brackets.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5913191712105779653L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    /**
     * Only the alert reference is copied; super.fromObject is not called here.
     */
    public void fromObject(Object o) {
        CPCAlertMessage msg = (CPCAlertMessage) o;
        this.alert = msg.alert;
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // Unlike the other messages' toString, no field label precedes the value.
        buffer.append(this.alert);
        buffer.append(" ]");
        return buffer.toString();
    }

}
