/*
 * Response carrying a config date and, optionally, the config XML. fromObject copies the base
 * fields through super and then both of its own. toString always reports whether XML is present,
 * but prints the XML itself only when trace logging is on.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class CPCConfigResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 2847599537045235066L;

    private static final Logger log = LoggerFactory.getLogger(CPCConfigResponseMessage.class);

    private long configDate;
    private String configXml;

    public CPCConfigResponseMessage() {
    }

    /**
     * Leaves configXml null, so toString shows includesXml=false.
     */
    public CPCConfigResponseMessage(long configDate) {
        this.configDate = configDate;
    }

    public CPCConfigResponseMessage(long configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public long getConfigDate() {
        return configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Calling super first copies the base response fields before this type's two.
        super.fromObject(o);
        CPCConfigResponseMessage msg = (CPCConfigResponseMessage) o;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("configDate=").append(configDate);
        buffer.append(", includesXml=").append(configXml != null);
        // The XML body is printed only at trace level, so ordinary log lines show just the
        // includesXml flag.
        if (log.isTraceEnabled()) {
            buffer.append(", configXml=").append(configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
