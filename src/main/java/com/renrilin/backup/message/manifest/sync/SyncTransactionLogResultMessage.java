/*
 * Reply carrying a checksum, a list of ITransaction, a collection of SecurePathSet, a
 * RetentionPolicy and a done flag, in slots 1 to 5 after the timestamp. It combines the checksum
 * type of SyncTransactionLogMessage with the path and retention types of SyncBackupPathsMessage.
 * The constructor boxes done with Boolean.valueOf, and isDone unboxes it again.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;
import java.util.List;

public final class SyncTransactionLogResultMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 1610870625828946442L;
    private static final int LAST_TX_CHECKSUM_INDEX = 1;
    private static final int TXS_INDEX = 2;
    private static final int SECURE_PATH_SET_INDEX = 3;
    private static final int RETENTION_POLICY_INDEX = 4;
    private static final int DONE_INDEX = 5;

    public SyncTransactionLogResultMessage() {
        super();
    }

    public SyncTransactionLogResultMessage(long syncTimestamp, MD5Value lastTxChecksum, List<ITransaction> transactions,
        Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy, boolean done) {
        super(new Object[] { new Long(syncTimestamp), lastTxChecksum, transactions, securePathSets, retentionPolicy,
                Boolean.valueOf(done) });
    }

    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }

    /**
     * The cast is unchecked, so the element types of the stored List are not verified until the
     * items are used.
     */
    @SuppressWarnings("unchecked")
    public List<ITransaction> getTransactions() {
        return (List<ITransaction>) super.get(TXS_INDEX);
    }

    @SuppressWarnings("unchecked")
    public Collection<SecurePathSet> getSecurePathSet() {
        return (Collection<SecurePathSet>) super.get(SECURE_PATH_SET_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }

    public boolean isDone() {
        // Unboxing throws NullPointerException if slot 5 holds null.
        return (Boolean) super.get(DONE_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
