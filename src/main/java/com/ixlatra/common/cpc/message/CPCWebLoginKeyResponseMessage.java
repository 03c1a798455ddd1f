/*
 * Response carrying one key string, copied by fromObject after the base response fields.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

public class CPCWebLoginKeyResponseMessage extends CPCResponseMessage implements ISecureMessage {
	private static final long serialVersionUID = 1063040776132220102L;

	@Override
	public long getRemoteId() {
	    return serialVersionUID;
	}

    private String key;
	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);

		final CPCWebLoginKeyResponseMessage msg = (CPCWebLoginKeyResponseMessage) o;
		this.key = msg.key;
	}

	@Override
	public String toString() {
		// The string holds only the class name and hash code, for example
		// CPCWebLoginKeyResponseMessage@123[  ], and never includes the key.
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append(" ]");
		return buffer.toString();
	}
}
