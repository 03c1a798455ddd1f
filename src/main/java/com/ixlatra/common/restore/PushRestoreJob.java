/*
 * Wraps an existing restore job so it can be pushed, adding a secure key and a target computer.
 * The wrap factory builds the object from the job's restore, user, source and target ids, then
 * calls copy with the same job. The key and computer are final, while overrideTargetId can still
 * replace the target id afterwards.
 */
package com.ixlatra.common.restore;

import com.ixlatra.common.Computer;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.utils.ByteArray;

/**
 * A restore job pushed to a target computer, carrying the encrypted data key (secure key) and the target computer.
 */
public class PushRestoreJob extends RestoreJob {

    private static final long serialVersionUID = 1438737945851884495L;

    private final ByteArray secureKey;
    private final Computer targetComputer;

    public static PushRestoreJob wrap(RestoreJob job, ByteArray secureKey, Computer targetComputer) {
        PushRestoreJob prj = new PushRestoreJob(job, secureKey, targetComputer);
        prj.copy(job);
        // This check runs only when JVM assertions are enabled, so otherwise a null packet is
        // returned unchecked.
        assert (prj.getPushRestorePacket() != null);
        return prj;
    }

    private PushRestoreJob(RestoreJob job, ByteArray secureKey, Computer targetComputer) {
        super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
        this.secureKey = secureKey;
        this.targetComputer = targetComputer;
    }

    public ByteArray getSecureKey() {
        return secureKey;
    }

    public Computer getTargetComputer() {
        return targetComputer;
    }

    public void overrideTargetId(long targetId) {
        super.setTargetId(targetId);
    }

    @Override
    protected void toString(StringBuilder b) {
        super.toString(b);
        b.append(", targetComputer=").append(targetComputer);
    }
}
