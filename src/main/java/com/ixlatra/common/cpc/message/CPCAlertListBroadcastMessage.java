/*
 * Broadcast response carrying a list of alerts; fromObject copies the parent's state and then
 * shares the same list reference with o rather than copying its elements.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

import java.util.List;

public class CPCAlertListBroadcastMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -4325534192167287217L;

    /**
     * Null when built with the no-argument constructor.
     */
    private List<IAlert> alerts;

    public CPCAlertListBroadcastMessage() {
    }

    public CPCAlertListBroadcastMessage(List<IAlert> alerts) {
        this.alerts = alerts;
    }

    public void fromObject(Object o) {
        super.fromObject(o);
        CPCAlertListBroadcastMessage msg = (CPCAlertListBroadcastMessage) o;
        this.alerts = msg.alerts;
    }

    public List<IAlert> getAlerts() {
        return alerts;
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
