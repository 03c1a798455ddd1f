/*
 * Request to save a child computer under a guid with a display name, optionally asking for a
 * backup to start.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveChildComputerMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -309596668493870536L;

    private long childGuid;
    private String name;
    private boolean startBackup;

    public CPCSaveChildComputerMessage() {
        super();
    }

    public CPCSaveChildComputerMessage(long childGuid, String name, boolean startBackup) {
        this.childGuid = childGuid;
        this.name = name;
        this.startBackup = startBackup;
    }

    /**
     * @return the childGuid
     */
    public long getChildGuid() {
        return this.childGuid;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the startBackup
     */
    public boolean isStartBackup() {
        return this.startBackup;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all three fields from another instance of this class; a source of any other type
        // throws ClassCastException.
        CPCSaveChildComputerMessage msg = (CPCSaveChildComputerMessage) o;
        this.childGuid = msg.childGuid;
        this.name = msg.name;
        this.startBackup = msg.startBackup;
    }

    @Override
    public long getRemoteId() {
        // Each class returns its own serialVersionUID, so editing that constant also changes the
        // id this message reports.
        return CPCSaveChildComputerMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // A default instance prints as "CPCSaveChildComputerMessage@123[ childGuid=0, name=null,
        // startBackup=false ]". None of the inherited request state is printed.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("childGuid=").append(this.childGuid);
        buffer.append(", name=").append(this.name);
        buffer.append(", startBackup=").append(this.startBackup);
        buffer.append(" ]");
        return buffer.toString();
    }
}
