/*
 * Request reporting three computer ids, a source, a target and the previous target, which callers
 * set through the constructor or setters and read back through getters; fromObject copies all
 * three from another instance.
 */
package com.ixlatra.common.cpc.message;

public class CPCUsageSwapDoneMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -595600597041955904L;

    private long sourceGuid;
    private long targetGuid;
    private long prevTargetGuid;

    /**
     * The no-argument form leaves all three ids at zero until setters or fromObject fill them.
     */
    public CPCUsageSwapDoneMessage() {
    }

    public CPCUsageSwapDoneMessage(long sourceGuid, long targetGuid, long prevTargetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.prevTargetGuid = prevTargetGuid;
    }

    @Override
    public void fromObject(Object o) {
        final CPCUsageSwapDoneMessage msg = (CPCUsageSwapDoneMessage) o;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
        this.prevTargetGuid = msg.prevTargetGuid;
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

    public long getPrevTargetGuid() {
        return prevTargetGuid;
    }

    public void setPrevTargetGuid(long prevTargetGuid) {
        this.prevTargetGuid = prevTargetGuid;
    }

    /**
     * The remote id is the serialVersionUID constant, so the two must change together.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints the three ids as plain numbers, for example sourceGuid=1, targetGuid=2,
        // prevTargetGuid=3.
        return "CPCUsageSwapDoneMessage [sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", prevTargetGuid="
                + prevTargetGuid + "]";
    }
}
