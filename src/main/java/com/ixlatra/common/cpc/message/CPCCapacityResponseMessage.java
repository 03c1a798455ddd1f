/*
 * Response mapping each destination GUID to a Boolean result, built from a map passed to the
 * constructor; fromObject copies the base response state and then shares o's map.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

import java.util.Map;

public class CPCCapacityResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = 2832927640874016094L;
    
    /**
     * Package-private, so classes in this package can set it directly; it is null when the
     * no-argument constructor is used.
     */
    Map<Long, Boolean> capacityResults;

    public CPCCapacityResponseMessage() {
    }
    
    public CPCCapacityResponseMessage(Map<Long, Boolean> capacityResults) {
        this.capacityResults = capacityResults;
    }
    
    public Map<Long, Boolean> getCapacityResults() {
        return capacityResults;
    }

    public void fromObject(Object o) {
        super.fromObject(o);
        CPCCapacityResponseMessage msg = (CPCCapacityResponseMessage) o;
        this.capacityResults = msg.capacityResults;
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
