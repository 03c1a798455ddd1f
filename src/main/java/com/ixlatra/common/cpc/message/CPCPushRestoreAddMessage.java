/*
 * Carries a PushRestoreJob inside a CPC response message; the job is set at construction and read
 * back through its getter. fromObject fills this instance from another one of the same type, and
 * getRemoteId returns the class's serialVersionUID as the remote id.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.messaging.IMessage;

public class CPCPushRestoreAddMessage extends CPCResponseMessage implements IMessage {

    private static final long serialVersionUID = -7562765308095001538L;

    private PushRestoreJob pushRestoreJob;

    public CPCPushRestoreAddMessage() {
    }

    public CPCPushRestoreAddMessage(PushRestoreJob pushRestoreJob) {
        this.pushRestoreJob = pushRestoreJob;
    }

    public PushRestoreJob getPushRestoreJob() {
        return pushRestoreJob;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the inherited response state first. The cast then throws ClassCastException if o
        // is not this class, and the job reference is shared with o, not cloned.
        super.fromObject(o);
        CPCPushRestoreAddMessage m = (CPCPushRestoreAddMessage) o;
        this.pushRestoreJob = m.pushRestoreJob;
    }

    @Override
    public long getRemoteId() {
        // Each message class returns its own serialVersionUID here, so the remote id changes
        // whenever that constant does.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("pushRestoreJob=").append(pushRestoreJob);
        buffer.append(" ]");
        return buffer.toString();
    }
}
