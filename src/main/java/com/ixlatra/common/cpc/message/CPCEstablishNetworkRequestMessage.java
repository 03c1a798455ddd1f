/*
 * Request naming a source guid, a destination guid and a startBackup flag. These are set only by
 * the constructor or copied from another instance in fromObject. No setters exist, so a no-arg
 * instance holds zeros and false until fromObject runs.
 */
package com.ixlatra.common.cpc.message;

public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5427021549357673612L;

    private long srcGuid;
    private boolean startBackup;
    private long dstGuid;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid, long dstGuid, boolean startBackup) {
        this.srcGuid = srcGuid;
        this.dstGuid = dstGuid;
        this.startBackup = startBackup;
    }

    public long getSrcGuid() {
        return srcGuid;
    }

    public boolean isStartBackup() {
        return startBackup;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is another type.
        CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) o;
        this.srcGuid = msg.srcGuid;
        this.dstGuid = msg.dstGuid;
        this.startBackup = msg.startBackup;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getDstGuid() {
        return dstGuid;
    }
}
