/*
 * Request holding a configuration date and its XML text, filled either by the two-argument
 * constructor or by fromObject copying both fields from another instance.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class CPCStoreConfigMessage extends CPCRequestMessage {
	private static final long serialVersionUID = -964283115418160227L;

	private static final Logger log = LoggerFactory.getLogger(CPCStoreConfigMessage.class);

	private Long configDate;
	private String configXml;

	public CPCStoreConfigMessage() {
	}

	public CPCStoreConfigMessage(Long configDate, String configXml) {
		this.configDate = configDate;
		this.configXml = configXml;
	}

	public Long getConfigDate() {
		return this.configDate;
	}

	public String getConfigXml() {
		return this.configXml;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		// Both fields are taken from the source, which must be a CPCStoreConfigMessage or the cast
		// throws.
		final CPCStoreConfigMessage msg = (CPCStoreConfigMessage) o;
		this.configDate = msg.configDate;
		this.configXml = msg.configXml;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("configDate=").append(this.configDate);
		// The XML is appended only when trace logging is on, and then only after
		// ServiceConfig.stripSensitiveData has filtered it; otherwise the string shows just the
		// class, hash code and date.
		if (log.isTraceEnabled()) {
			final String xml = ServiceConfig.stripSensitiveData(this.configXml);
			buffer.append(", configXml=").append(xml);
		}
		buffer.append(" ]");
		return buffer.toString();
	}
}
