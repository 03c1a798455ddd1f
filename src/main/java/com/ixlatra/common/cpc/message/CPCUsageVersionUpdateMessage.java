/*
 * Request carrying a source id, a target id and a MountVersionTx, built either from a
 * TargetComputerUsage or field by field through setters; fromObject copies all three from another
 * instance of the same class.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;

public class CPCUsageVersionUpdateMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 2866043416610043214L;

    private long sourceGuid;
    private long targetGuid;
    private MountVersionTx mountVersionTx;

    /**
     * Leaves both ids at zero and the transaction null until set.
     */
    public CPCUsageVersionUpdateMessage() {
    }

    /**
     * Reads the three values once at construction; the ids are primitive copies, and the
     * transaction is whatever object getMountVersionTx returns.
     */
    public CPCUsageVersionUpdateMessage(TargetComputerUsage usage) {
        this.sourceGuid = usage.getSourceGuid();
        this.targetGuid = usage.getTargetGuid();
        this.mountVersionTx = usage.getMountVersionTx();
    }

    @Override
    public void fromObject(Object o) {
        final CPCUsageVersionUpdateMessage msg = (CPCUsageVersionUpdateMessage) o;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
        this.mountVersionTx = msg.mountVersionTx;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The transaction is rendered by its own toString, or as null when unset.
        return "CPCUsageVersionUpdateMessage [sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid
                + ", mountVersionTx=" + mountVersionTx + "]";
    }
}
