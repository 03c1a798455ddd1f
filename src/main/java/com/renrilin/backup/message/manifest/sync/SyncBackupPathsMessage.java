/*
 * Carries the backup path setup: a lastModifiedSum, a collection of SecurePathSet and a
 * RetentionPolicy, in slots 1 to 3 after the timestamp. The sum is held as a boxed Long, so it may
 * be null, while the timestamp is always boxed from a primitive.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;

public final class SyncBackupPathsMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 1681039057963872300L;
    private static final int LAST_MODIFIED_SUM_INDEX = 1;
    private static final int PATH_SET_INDEX = 2;
    private static final int RETENTION_POLICY_INDEX = 3;
    
    public SyncBackupPathsMessage() {
        super();
    }

    public SyncBackupPathsMessage(long syncTimestamp, Long lastModifiedSum, Collection<SecurePathSet> backupPaths, RetentionPolicy retentionPolicy) {
        super(new Object[] { new Long(syncTimestamp), lastModifiedSum, backupPaths, retentionPolicy });
    }

    public Long getLastModifiedSum() {
        // Returns the boxed Long without unboxing, so a null sum comes back as null rather than
        // throwing.
        return (Long) super.get(LAST_MODIFIED_SUM_INDEX);
    }

    @SuppressWarnings("unchecked")
    public Collection<SecurePathSet> getBackupPaths() {
        return (Collection<SecurePathSet>) super.get(PATH_SET_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }
    
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
    
}
