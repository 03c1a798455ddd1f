/*
 * Serves the target side of manifest synchronization: it answers a source's requests from the
 * locally stored manifest and applies the properties, paths and missing parents the source pushes
 * to it. Requests for the block manifest, file histories and transaction-log comparison are
 * wrapped in ABackupWork and queued, and each queued task re-checks its sync timestamp with
 * confirmSync before doing anything. The other requests are handled directly in receiveMessage.
 * Replies are streamed in batches sized from replaceMsgSize, and each message carries a position
 * and a done flag. Every manifest opened with openAndConfirmManifest is closed through
 * mgr().closeManifest in a finally block, and unexpected errors go to
 * logAndCloseWithManifestCheck.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage2;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Level;

/**
 * backupEntity, control and timestamp are not declared here; they come from SyncHandler and are
 * shared by every handler method and by the inner rollback handler.
 */
public class ServerSyncHandler extends SyncHandler<BackupServer> {
    private static final Logger log = LoggerFactory.getLogger(ServerSyncHandler.class);

    /**
     * Target size in bytes for every outgoing stream: block records, rolled-back transactions and
     * file-history batches.
     */
    private static final int REPLACE_MSG_SIZE = 128 * 1024; // 131072

    /**
     * Divided by a fixed per-record estimate to get counts: 131072 / 34 gives 3855 block records
     * per message, and 131072 / 53 gives 2473 transactions per batch. For file histories it is a
     * byte threshold instead.
     */
    private int replaceMsgSize = REPLACE_MSG_SIZE;

    public ServerSyncHandler(BackupServer backupEntity) {
        super(backupEntity);
    }

    @Override
    protected ServerManifestManager mgr() {
        return backupEntity.getManifestMgr();
    }

    /**
     * The resume record number is captured now. The sync timestamp is read when the queued work
     * runs and passed to confirmSync, which can make the work return without sending anything.
     */
    public void receiveMessage(GetBlockManifestMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        backupEntity.setValidateTime();
        final long recordNumber = message.getRecordNumber();
        ABackupWork work = new ABackupWork("GetBlockManifest", backupEntity) {
            @Override
            public void performWork() {
                performGetBlockManifest(message.getSyncTimestamp(), recordNumber);
            }
        };

        backupEntity.getBackupManager().enqueueReplaceWork(work);
    }

    /**
     * Site-local mode is reset in a finally block, and only when setSiteLocalIfAppropriate
     * returned true, so an exception while sending cannot leave it set.
     */
    private void performGetBlockManifest(long syncTimestamp, long recordNumber) {
        if (!confirmSync("performGetBlockManifest", syncTimestamp)) {
            return;
        }

        try {
            backupEntity.setValidateTime();
            boolean siteLocal = setSiteLocalIfAppropriate();
            try {
                sendBlockManifest(recordNumber);
            } finally {
                if (siteLocal) {
                    resetSiteLocalIfAppropriate();
                }
            }
        } catch (SyncStopped e) {
            // A stop request is expected and is only logged; any other Throwable closes through
            // the manifest check.
            log.info(msg("SyncStoppedException while sending block manifest."));
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception receiving get block manifest!", e);
        }
    }

    /**
     * Streams the block archive's records from resumeRecordNumber to the end. Each message carries
     * the first record number and the total, which lets a later request resume partway through.
     */
    private void sendBlockManifest(long resumeRecordNumber) throws IOException, MessageException {
        backupEntity.setValidateTime();
        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");
                log.info(msg("Sending block manifest...resumeRecordNumber=" + resumeRecordNumber));
                MultiBlockArchive blkArchive = manifest.getBlockArchive();
                // Pointers are verified only on a fresh send starting at record 0, not when
                // resuming.
                if (resumeRecordNumber == 0 && blkArchive != null) {
                    blkArchive.verifyPointers(control);
                }
                long lastBlockNum = blkArchive.getLastBlockNum();
                long totalNumRecords = blkArchive.getNumRecords();
                long start = 0;
                // A zero or negative resume number starts from record 0.
                if (resumeRecordNumber > 0) {
                    start = resumeRecordNumber;
                }
                // Batch size assumes 34 bytes per record
                int num = replaceMsgSize / 34;
                while (start < totalNumRecords) {
                    control.check();
                    long startTs = System.currentTimeMillis();
                    // Only the last batch shrinks: with 10000 records, after two full batches
                    // start is 7710 and num becomes 2290.
                    if (start + num > totalNumRecords) {
                        num = (int) (totalNumRecords - start);
                    }
                    long firstRecordNum = start;
                    byte[] data = blkArchive.getSourceBlocks(start, num);
                    // start is advanced before done is computed, so done is true for the batch
                    // that ends exactly at totalNumRecords.
                    start += num;
                    boolean done = start >= totalNumRecords;
                    log.info(msg("Sending batch of blocks - read(ms)=" + (System.currentTimeMillis() - startTs)
                            + ", first=" + firstRecordNum + ", total=" + totalNumRecords + " ("
                            + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + "), data.length="
                            + data.length + ", done=" + done + ", " + backupEntity.getSession()));
                    this.sendMessage(new BlockManifestDataMessage(timestamp, data, lastBlockNum, done, firstRecordNum,
                            totalNumRecords));
                    if (done) {
                        break;
                    }
                }
                // With an empty archive the loop never runs, so one empty message marked done with
                // zero counts is sent so that the stream still ends.
                if (totalNumRecords == 0) {
                    sendMessage(new BlockManifestDataMessage(timestamp, new byte[0], lastBlockNum, true, 0, 0));
                }
                log.info(msg("DONE sending block manifest - time(ms)=" + st.stop() + ", totalNumRecords="
                        + totalNumRecords + ", lastBlockNum=" + lastBlockNum));
            } catch (SyncStopped e) {
                log.info(msg("sendBlockManifest: STOPPED"));
            } catch (BlockManifestRuntimeException e) {
                log.warn(msg("sendBlockManifest(): BlockManifestRuntimeException! Sending maintenance required and enqueueing! "
                        + e));
                maintain();
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * Marks the entity not ready for the maintenance reason first, then starts archive
     * maintenance.
     */
    private void maintain() {
        BackupServer source = backupEntity;
        source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        source.maintainArchive(true);
    }

    /**
     * Runs on the receiving thread, not a queue. The server's stored data-key checksum is read
     * while the manifest is open, and the manifest is closed before validatePrivateKey runs.
     */
    public void receiveMessage(SyncManifestPropertiesMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            BackupSourceIdentityProperties srcProps = message.getProperties();
            MD5Value serverPrivateKeyChecksum = null;
            try {
                try {
                    BackupServerProperties sp = mgr().getServerProperties();
                    serverPrivateKeyChecksum = sp.getDataKeyChecksum();
                } finally {
                    mgr().closeManifest(manifest);
                }

                // Properties are stored only when validation returns true. That includes the skip
                // and error cases in validatePrivateKey, so only a real checksum mismatch blocks
                // the store.
                boolean ok = validatePrivateKey(srcProps, serverPrivateKeyChecksum);

                if (ok) {
                    BackupServerProperties sp = mgr().getServerProperties();
                    // The source's identity properties overwrite the server's and are persisted
                    // with store().
                    sp.setFromBackupSourceIdentityProperties(srcProps).store();
                }
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
            }
        }
    }

    /**
     * Returns true if either checksum is missing (validation skipped) or if they are equal.
     * Returns false only after a mismatch has soft-deleted the archive and a
     * DataKeyChecksumFailedEvent has been sent. An exception is logged and handled, and it yields
     * true.
     */
    private boolean validatePrivateKey(BackupSourceIdentityProperties srcProps, MD5Value serverPrivateKeyChecksum) {
        try {
            if (serverPrivateKeyChecksum == null) {
                log.info(msg("SyncProperties: Missing *server* private key checksum, skipping validation. srcProps="
                        + srcProps));
                return true;
            }

            MD5Value clientPrivateKeyChecksum = srcProps.getDataKeyChecksum();
            if (clientPrivateKeyChecksum == null) {
                log.info(msg("SyncProperties: Missing *client* private key checksum, skipping validation. srcProps="
                        + srcProps));
                return true;
            }

            boolean match = clientPrivateKeyChecksum.equals(serverPrivateKeyChecksum);
            if (match) {
                log.info(msg("SyncProperties: private key checksums *MATCH*. srcProps=" + srcProps
                        + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));
                return true;
            }

            SecurityKeyType keyType = srcProps.getSecurityKeyType();
            boolean customKey = keyType.equals(SecurityKeyType.CustomKey);
            // A mismatch with a custom key logs at INFO and any other key type logs at WARN. The
            // soft delete happens in both cases.
            Level lvl = customKey ? Level.INFO : Level.WARN;

            log.log(lvl, msg("SyncProperties: private key checksums *DON'T MATCH*! Soft deleting archive! keyType="
                    + keyType + ", srcProps=" + srcProps + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));

            // Soft delete the archive only
            mgr().delete(SoftDeleteCode.OLDKEY);

            // The manifest path is read after the soft delete and is passed in the event.
            String manifestPath = mgr().getManifestPath();
            backupEntity.sendEvent(new DataKeyChecksumFailedEvent(backupEntity, manifestPath));

            return false;

        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
            return true;
        }
    }

    /**
     * Unlike the block and history requests, this goes on the backup work queue, with priority
     * 100.
     */
    public void receiveMessage(SyncTransactionLogMessage message) {
        if (!confirmMessage(message)) {
            return;
        }

        backupEntity.setValidateTime();

        final MD5Value lastSourceTxChecksum = message.getLastTxChecksum();
        ABackupWork work = new ABackupWork("SyncTransactionLogOnTarget", backupEntity) {
            @Override
            public int getPriority() {
                return 100;
            }

            @Override
            public void performWork() {
                performSyncTransactionLogOnTarget(message.getSyncTimestamp(), lastSourceTxChecksum);
            }
        };

        backupEntity.getBackupManager().enqueueBackupWork(work);
    }

    /**
     * Looks in the target's transaction log for the source's last transaction checksum. On a
     * match, the transactions after it are rolled back and reported in batches through
     * TargetRollbackHandler. With no match, the manifest is marked validated and the target's last
     * checksum is returned in a single done reply with no transactions.
     */
    private void performSyncTransactionLogOnTarget(long syncTimestamp, MD5Value lastSourceTxChecksum) {
        if (!confirmSync("performSyncTransactionLogOnTarget", syncTimestamp)) {
            return;
        }

        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                log.debug(msg("TX-SERVER: tx log is invalid...received lastSourceTxChecksum=" + lastSourceTxChecksum));

                TransactionLog txLog = manifest.getTxLog();
                ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);
                log.debug(msg("TX-SERVER: matchTx=" + matchTx));
                if (matchTx != null) {
                    // Batch size assumes 53 bytes per transaction
                    int batchSize = replaceMsgSize / (21 + 16 + 16);
                    // Block other writes to the manifest until the rollback is complete
                    synchronized (manifest) {
                        log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back...batchSize=" + batchSize + ", txLog="
                                + txLog));
                        TargetRollbackHandler rollbackHandler = new TargetRollbackHandler(manifest);
                        txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(), rollbackHandler, batchSize);
                    }

                    // The log dump after the rollback runs outside the manifest lock and only at
                    // the finest log level.
                    if (finest()) {
                        log.trace(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
                        txLog.dumpTL(dumpName(".rollback.csv"));
                    }
                } else {
                    ITransaction lastTx = txLog.getLastTransaction();
                    log.info(msg("TX-SERVER: NO MATCH; marking as validated & sending response. lastTx=" + lastTx));
                    markAsValidated(manifest);

                    // An empty log has no last transaction, so the reply carries a null checksum.
                    MD5Value lastTxChecksum = (lastTx != null) ? lastTx.getTxChecksum() : null;
                    this.sendMessage(new SyncTransactionLogResultMessage(timestamp, lastTxChecksum, null, null, null,
                            true));
                }
            } catch (SyncStopped e) {
                log.info(msg("TX-SERVER: STOPPED"));
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("TX-SERVER: Exception performing sync on target side!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * Callback for rollbackTransactionsAfterTxChecksum. init receives the number of transactions
     * to roll back, and rollback receives each batch with done set on the last one. The counters
     * persist across calls, so they total the whole rollback.
     */
    private final class TargetRollbackHandler implements TransactionLog.IRollbackHandler {
        private final ClientManifest2 manifest;
        private long numTransactions;
        /**
         * Running count of transactions seen over all batches, shown as progress against
         * numTransactions.
         */
        private long count;
        /**
         * Counts VersionAdded transactions that were undone in the local manifest.
         */
        private long numRolledBack;
        /**
         * Counts transactions that are not VersionAdded. These are only forwarded in the result
         * message, and any nonzero count prevents marking the manifest validated.
         */
        private long numSourceTransactionsToApply;

        public TargetRollbackHandler(ClientManifest2 manifest) {
            this.manifest = manifest;
        }

        @Override
        public void init(long numToRollback) throws Exception {
            this.numTransactions = numToRollback;
            log.info(msg("TX-SERVER: FOUND MATCH; START Rolling back. numTransactions=" + numTransactions));
        }

        @Override
        public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
            log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back batch..." + count + "/" + numTransactions
                    + ", #transactions=" + transactions.size() + ", " + this));

            boolean needPathSetAndRetentionPolicy = false;
            for (ITransaction tx : transactions) {
                // Checked per transaction, so a stop can interrupt a batch partway through.
                control.check();
                if (tx instanceof VersionAdded) {
                    manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
                    numRolledBack++;
                } else {
                    numSourceTransactionsToApply++;
                    if (tx instanceof IVersionReductionTransaction) {
                        needPathSetAndRetentionPolicy = true;
                    }
                }
                count++;
            }

            Collection<SecurePathSet> securePathSets = null;
            RetentionPolicy retentionPolicy = null;
            if (needPathSetAndRetentionPolicy == true) {
                securePathSets = mgr().getSecurePathSets();
                retentionPolicy = mgr().getRemoteRetentionPolicy();
            }
            // Example: batches [VersionAdded, VersionAdded] then [VersionAdded] with done marks
            // the manifest validated. A single transaction of any other type in any earlier batch
            // prevents it.
            if (done && numSourceTransactionsToApply == 0) {
                markAsValidated(manifest);
            }

            sendMessage(new SyncTransactionLogResultMessage(timestamp, null, transactions, securePathSets,
                    retentionPolicy, done));

            if (done) {
                log.info(msg("TX-SERVER: FOUND MATCH; DONE Rolling back. numTransactions=" + numTransactions
                        + ", numRolledBack=" + numRolledBack + ", numSourceTransactionsToApply="
                        + numSourceTransactionsToApply));
            }
        }
    }

    /**
     * Applied directly, with no queueing or timestamp check beyond confirmMessage. The manifest is
     * closed in finally even when adding the parents fails.
     */
    public void receiveMessage(MissingParentMessage message) {
        if (!confirmMessage(message)) {
            return;
        }

        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                log.info(msg("TX-SERVER: MissingParentMessage: Adding missing parents"));
                List<Manifest.MissingParentItem> missingParents = message.getMissingParentItems();
                manifest.addMissingParents(missingParents);

            } catch (Throwable e) {
                logAndCloseWithManifestCheck("Exception receiving missing parent msg!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * Replies only when the child's secure file version exists; otherwise nothing is sent. The
     * reply uses the request's sync timestamp, not the handler's timestamp field.
     */
    public void receiveMessage(MissingParentNotFoundMessage message) {
        if (!confirmMessage(message)) {
            return;
        }

        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                FileId childFileId = message.getChildFileId();
                log.info(msg("TX-SERVER: MissingParentNotFoundMessage: providing missing child - childFileId="
                        + childFileId));
                SecureFileVersion s = manifest.getFileManifest().getSecureBackupFileVersion(childFileId);
                if (s != null) {
                    sendMessage(new MissingParentNotFoundResponseMessage(message.getSyncTimestamp(), s
                            .getBackupFile()));
                }
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("Exception receiving missing parent not found msg!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * No manifest is opened here. The path sets and remote retention policy are saved first, and
     * the last-modified sum is stored in the properties only after both saves succeed.
     */
    public void receiveMessage(SyncBackupPathsMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        try {
            backupEntity.setValidateTime();

            Long lastModifiedSum = message.getLastModifiedSum();
            Collection<SecurePathSet> securePathSets = message.getBackupPaths();
            RetentionPolicy retentionPolicy = message.getRetentionPolicy();

            log.debug(msg("SyncBackupPathsMessage: lastModifiedSum=" + lastModifiedSum + ", securePathSets="
                    + securePathSets + ", retentionPolicy=" + retentionPolicy));

            mgr().saveSecurePathSets(securePathSets);
            mgr().saveRemoteRetentionPolicy(retentionPolicy);
            mgr().getProperties().setBackupPathsLastModifiedSum(lastModifiedSum).store();
            log.info(msg("TARGET: Backup paths have been synchronized. lastModifiedSum=" + lastModifiedSum));

        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception receiving sync backup paths!", e);
        }
    }

    /**
     * Both history request variants share performGetBackupFileHistories. This one serializes
     * entries without the encrypted path type.
     */
    public void receiveMessage(GetBackupFileHistoriesMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        backupEntity.setValidateTime();

        final int fmfEntryNumber = message.getFmfEntryNumber();
        ABackupWork work = new ABackupWork("GetBackupFileHistories", backupEntity) {
            @Override
            public void performWork() {
                performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber, false);
            }
        };

        backupEntity.getBackupManager().enqueueReplaceWork(work);
    }

    /**
     * Same as the first variant but passes true, so toBytes includes the encrypted path type.
     */
    public void receiveMessage(GetBackupFileHistoriesMessage2 message) {
        if (!confirmMessage(message)) {
            return;
        }
        backupEntity.setValidateTime();

        final int fmfEntryNumber = message.getFmfEntryNumber();
        ABackupWork work = new ABackupWork("GetBackupFileHistories2", backupEntity) {
            @Override
            public void performWork() {
                performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber, true);
            }
        };

        backupEntity.getBackupManager().enqueueReplaceWork(work);
    }

    private void performGetBackupFileHistories(long syncTimestamp, int fmfEntryNumber, boolean includeEncPathType) {
        if (!confirmSync("performGetBackupFileHistories", syncTimestamp)) {
            return;
        }

        try {
            backupEntity.setValidateTime();
            // All four validity flags are cleared before the manifest is sent again.
            this.bmfValid = this.txValid = this.propsValid = this.pathsValid = false;
            // A positive entry number only changes the log message; the actual skipping happens in
            // sendBackupFiles.
            if (fmfEntryNumber > 0) {
                log.info(msg("RESUMING replace manifest received...fmfEntryNumber=" + fmfEntryNumber));
            } else {
                log.info(msg("REPLACE MANIFEST received...fmfEntryNumber=" + fmfEntryNumber));
            }

            boolean siteLocal = setSiteLocalIfAppropriate();
            try {
                sendBackupFiles(fmfEntryNumber, includeEncPathType);
            } finally {
                if (siteLocal) {
                    resetSiteLocalIfAppropriate();
                }
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception handling get backup file histories request!", e);
        }
    }

    /**
     * Walks every file-manifest entry in order, numbering them from 0 and skipping those below
     * startEntryNum. Each remaining entry becomes one serialized BackupFileHistory, even if it is
     * removed or unusable, in which case the history is null. Batches are flushed by byte size,
     * and a final done message always follows.
     */
    private void sendBackupFiles(int resumeEntryNum, boolean includeEncPathType) throws IOException, MessageException {
        backupEntity.setValidateTime();
        ClientManifest2 manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");

                FileManifest fileManifest = manifest.getFileManifest();

                int numSavedFiles = fileManifest.getNumSavedFiles();

                long fmfLen = fileManifest.getDataSize();
                long lenSent = 0;
                long batchLen = 0;

                int startEntryNum = 0;
                if (resumeEntryNum > 0) {
                    startEntryNum = resumeEntryNum;
                }

                try {
                    log.info(msg("sendBackupFiles: Sending backup files and histories...startEntryNum="
                            + startEntryNum + ", fmfLen=" + fmfLen));

                    int defaultSize = 1000;
                    Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(defaultSize);
                    long batchStartTs = System.currentTimeMillis();
                    // Starts at -1 so that the first entry is number 0. If the manifest has no
                    // entries, the final message reports -1.
                    int entryNumber = -1;

                    IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);
                    while (iter.hasNext()) {
                        control.check();
                        FileManifest.FileManifestEntry entry = iter.next();
                        entryNumber++;

                        if (entryNumber < startEntryNum) {
                            continue;
                        }

                        FileHistory fileHistory = null;
                        if (!entry.isRemoved()) {
                            try {
                                fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());
                                // An entry with no last version is removed from the file manifest.
                                // The backed-up count drops only if that removal reports success,
                                // and the entry is still sent with a null history.
                                if (fileHistory.getLastVersionData() == null) {
                                    log.warn(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... "
                                            + entry));
                                    if (fileManifest.removeSecureBackupFile(entry.getFileId())) {
                                        mgr().getStats().adjustNumFilesBackedUp(-1);
                                    }
                                    fileHistory = null;
                                }
                            } catch (FileManifest.FileManifestEntryRemovedException e) {
                                // The bad entry was already truncated from the FMF while reading its history
                                log
                                        .warn(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry="
                                                + entry));
                                // The entry was already truncated while its history was read, so
                                // it is sent with a null history.
                                fileHistory = null;
                            }
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace(msg("sendBackupFiles: Entry is removed. " + entry));
                            }
                        }

                        // Removed entries reach this point too, which gives one record per entry
                        // from startEntryNum on.
                        BackupFileHistory backupFileHistory = new BackupFileHistory(entry.getSecureFileVersion()
                                .getBackupFile(), fileHistory);
                        byte[] bytes = backupFileHistory.toBytes(includeEncPathType);
                        batchLen += bytes.length;
                        backupFileHistories.add(bytes);

                        // The check runs after a record is added, so a batch can exceed
                        // replaceMsgSize by up to one record. With 1000-byte records, the 132nd
                        // makes 132000 ≥ 131072 and those 132 records are sent. The message's
                        // entryNumber is the last entry included.
                        boolean batchReached = batchLen >= replaceMsgSize;
                        if (batchReached) {
                            lenSent += batchLen;
                            if (log.isDebugEnabled()) {
                                log.debug(msg("Sending batch of files/histories - read(ms)="
                                        + (System.currentTimeMillis() - batchStartTs) + ", entryNumber="
                                        + entryNumber + ", numSavedFiles=" + numSavedFiles + " ("
                                        + per.format(MathUtils.getRatio(entryNumber + 1, numSavedFiles))
                                        + "), batchLen=" + batchLen + ", lenSent=" + lenSent));
                            }
                            this.sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories,
                                    entryNumber, numSavedFiles, false));

                            // A new list is allocated, leaving the list just sent untouched.
                            backupFileHistories = new ArrayList<byte[]>(defaultSize);
                            batchLen = 0;
                            batchStartTs = System.currentTimeMillis();
                        }
                    }

                    // The replace-manifest flag is cleared and the manifest marked validated
                    // before the final message is sent. The final message is sent even if its
                    // batch is empty.
                    mgr().getServerProperties().setReplaceManifest(false).store();
                    markAsValidated(manifest);

                    lenSent += batchLen;
                    log.info(msg("Sending FINAL batch of files/histories - time(ms)=" + st.stop() + ", entryNumber="
                            + entryNumber + ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen + ", lenSent="
                            + lenSent + ", fileManifest=" + fileManifest));
                    this.sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber,
                            numSavedFiles, true));

                } catch (FileManifest.CorruptFileManifestException e) {
                    log.warn(msg("sendBackupFiles:CorruptFileManifestException! "
                            + "Sending maintenance required and enqueueing! " + e));
                    maintain();
                }
            } catch (SyncStopped e) {
                log.info(msg("sendBackupFiles: STOPPED"));
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

}
