/*
 * Message built on the response base that announces a server's changed configuration: its guid,
 * name and website hostname.
 */
package com.ixlatra.common.cpc.message;

public class CPCServerConfigChangedMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 7327407916236721768L;

    private long serverGuid;
    private String name;
    private String websiteHostname;

    public CPCServerConfigChangedMessage() {
        super();
    }

    public CPCServerConfigChangedMessage(long serverGuid, String name, String websiteHostname) {
        this.serverGuid = serverGuid;
        this.name = name;
        this.websiteHostname = websiteHostname;
    }

    /**
     * @return the serverGuid
     */
    public long getServerGuid() {
        return this.serverGuid;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the websiteHostname
     */
    public String getWebsiteHostname() {
        return this.websiteHostname;
    }

    @Override
    public long getRemoteId() {
        return CPCServerConfigChangedMessage.serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Inherited response state is copied first, then this class's three fields.
        super.fromObject(o);
        // A source of another type throws ClassCastException at this cast.
        CPCServerConfigChangedMessage msg = (CPCServerConfigChangedMessage) o;
        this.serverGuid = msg.serverGuid;
        this.name = msg.name;
        this.websiteHostname = msg.websiteHostname;
    }

    @Override
    public String toString() {
        // Overrides the base toString, so remoteId, session and errors are left out of the output.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("serverGuid=").append(this.serverGuid);
        buffer.append(", name=").append(this.name);
        buffer.append(", websiteHostname=").append(this.websiteHostname);
        buffer.append(" ]");
        return buffer.toString();
    }
}
