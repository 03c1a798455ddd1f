/*
 * Runs the client side of a manifest sync with a remote target as a chain of steps. Four validity
 * flags inherited from SyncHandler pick the step, checked in this order: transaction log, block
 * manifest, backup paths, properties. Once all four are valid the handler closes and asks the
 * client to revalidate. A step either sends a request and waits for the matching receiveMessage
 * overload to resume the chain, or marks its flag valid and calls performNextStep itself.
 * Transaction log results run on a background work queue created in open. Long block or file
 * manifest replacements store a resume point in the client properties after each partial message.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResource;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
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
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.concurrent.WaitLock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.SizedMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClientSyncHandler extends SyncHandler<BackupClient> {

	private static final Logger log = LoggerFactory.getLogger(ClientSyncHandler.class);

	/**
	 * Last block number reported by the target, set through setServerLastBlockNum before
	 * syncBlockManifest compares against it; if never set it keeps the long default of 0.
	 */
	private long serverLastBlockNum;
	/**
	 * File-id keyed cache handed to every reduce job built by buildReduceJob, so all jobs of one
	 * handler share one instance; created lazily by getCache and emptied on close.
	 */
	private SizedMap<FileId, String> securePathCache;
	/**
	 * Queue that runs transaction log application off the message thread; created in open, closed
	 * and nulled in close, so a result that passes confirmMessage after close finds no queue and
	 * ends in logAndClose.
	 */
	private BackgroundWorkQueue clientWorkQueue;
	/**
	 * Exists only while a MissingParent transaction waits for the target's answer;
	 * receiveMessage(MissingParentNotFoundResponseMessage) signals it.
	 */
	private WaitLock missingParentLock;

	public ClientSyncHandler(BackupClient backupEntity) {
		super(backupEntity);
	}

	/**
	 * Fetched through the manager on every call; callers chain a setter with store() to persist
	 * resume points immediately.
	 */
	private BackupClientProperties getClientProps() throws IOException {
		return mgr().getClientProperties();
	}

	@Override
	protected ClientManifestManager mgr() {
		return backupEntity.getManifestMgr();
	}

	/**
	 * Closes out resources for this handler.
	 */
	@Override
	public synchronized boolean close() {
		// The work queue is shut down only when the base close reports a change, and the handler
		// then pauses with ThreadUtils.delay(100) before continuing.
		boolean changed = super.close();
		if (changed) {
			if (clientWorkQueue != null) {
				clientWorkQueue.close();
				clientWorkQueue = null;
				ThreadUtils.delay(100);
			}
		}
		// Runs even when nothing changed, so repeated close calls still empty the cache.
		if (securePathCache != null) {
			securePathCache.clear();
		}
		return changed;
	}

	/**
	 * Open this handler for the sync.
	 * 
	 * @throws IOException
	 */
	@Override
	public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid)
			throws IOException {
		super.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
		// Each open creates a fresh queue named from the handler's timestamp; a transaction log
		// result handled before open finds no queue.
		clientWorkQueue = new BackgroundWorkQueue("Sync-" + timestamp, 1);
	}

	/**
	 * Get the secure path cache, instantiating a new one if necessary.
	 */
	private SizedMap<FileId, String> getCache() {
		// After close clears the cache the same instance is reused, since only a null field
		// triggers creation.
		if (securePathCache == null) {
			securePathCache = new SizedMap<FileId, String>(10000);
		}
		return securePathCache;
	}

	/**
	 * Must be called before the block manifest step runs, since syncBlockManifest reads this value
	 * to choose between truncating, replacing or accepting the local block manifest.
	 */
	public void setServerLastBlockNum(long serverLastBlockNum) {
		this.serverLastBlockNum = serverLastBlockNum;
	}

	/**
	 * Closing first ends the current step chain; the client then starts manifest validation again
	 * on its own terms.
	 */
	private void revalidate() {
		close();
		backupEntity.revalidateManifest();
	}

	/*
	 * SYNC MESSAGES
	 */
	public void syncManifest() throws IOException, MessageException {
		// Starts the chain; later steps continue either from here through recursion or from the
		// receiveMessage overloads when replies arrive.
		performNextStep();
	}

	/**
	 * The first false flag picks the step. Example: replaceManifest clears all four; when the
	 * final file histories arrive txValid becomes true, so the next call runs syncBlockManifest,
	 * then paths, then properties, then revalidate.
	 */
	private void performNextStep() throws IOException, MessageException {
		backupEntity.setValidateTime();
		if (txValid == false) {
			// SEND LAST TX
			log.trace(msg("syncManifest: calling syncTransactionLog..."));
			syncTransactionLog();
		} else if (bmfValid == false) {
			// SYNC BMF
			log.trace(msg("syncManifest: calling syncBlockManifest - serverLastBlockNum=" + serverLastBlockNum));
			syncBlockManifest();
		} else if (pathsValid == false) {
			// SYNC BACKUP PATHS
			log.trace(msg("syncManifest: calling syncBackupPaths..."));
			syncBackupPaths();
		} else if (propsValid == false) {
			// SYNC PROPS
			log.trace(msg("syncManifest: calling syncProperties..."));
			syncProperties();
		} else {
			// DONE SYNCING
			revalidate();
		}
	}

	/**
	 * Compare the source block manifest with the target's last block number and truncate, clear or request a
	 * replacement as needed.
	 * 
	 * @throws IOException
	 */
	private void syncBlockManifest() throws IOException, MessageException {
		backupEntity.setValidateTime();
		// A null manifest means no step runs and no message is sent, so the chain stops here.
		ClientManifest2 manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
				bmf.resetNewBlockNumber();
				long sourceLastBlockNum = bmf.getLastBlockNum();
				// Three cases by last block number. Example: source 120 and server 100 truncates
				// after 100; source 80 and server 100 requests a replacement; equal numbers accept
				// the local manifest as it is.
				if (sourceLastBlockNum > serverLastBlockNum) {
					/*
					 * If we find that the source has *higher* number of bmf records than the target, we truncate.
					 */
					if (serverLastBlockNum > -1L) {
						log.info(msg("syncBlockManifest: Truncating source bmf to serverLastBlockNum=" + serverLastBlockNum));
						// Truncation aligns both sides locally without a round trip, so the chain
						// continues at once.
						bmf.truncateAfterBlockNumber(serverLastBlockNum);
					} else {
						/*
						 * If serverLastBlockNum == -1 (e.g., block manifest empty or non-existent) then we clear the
						 * source block manifest as there are no block records.
						 */
						log.info(msg("syncBlockManifest: Clearing source bmf! - serverLastBlockNum=" + serverLastBlockNum));
						// Reached when the server number is -1 or lower; the resume point is
						// zeroed as well, so a later replacement starts from record 0.
						bmf.clear();
						getClientProps().setBmfRecordNumber(0L).store();
					}
					bmfValid = true;
					performNextStep();
				} else if (sourceLastBlockNum < serverLastBlockNum) {
					/*
					 * If we find that the target block manifest is "higher" than the source block manifest...replace
					 */
					long bmfRecordNumber = getClientProps().getBmfRecordNumber();
					if (bmfRecordNumber > 0) {
						long numRecords = bmf.getNumRecords();
						// Resuming needs at least that many local records. Example: resume point
						// 500 with 450 local records is rejected, and the replacement restarts at
						// 0.
						if (bmfRecordNumber <= numRecords) {
							log.info(msg("syncBlockManifest: RESUME Replacing source bmf! - bmfRecordNumber=" + bmfRecordNumber
								+ ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
						} else {
							log.warn(msg("syncBlockManifest: Resume point found but INCORRECT numRecords! - bmfRecordNumber="
								+ bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
							bmfRecordNumber = 0;
						}
					}
					if (bmfRecordNumber == 0) {
						// Persisting 0 straight after clearing keeps a crash before the first data
						// message from resuming at a stale point.
						bmf.clear();
						getClientProps().setBmfRecordNumber(0L).store();
						log.info(msg("syncBlockManifest: REPLACING source bmf! - serverLastBlockNum=" + serverLastBlockNum + ", "
							+ bmf));
					}
					// No flag is set and the chain does not continue here;
					// receiveMessage(BlockManifestDataMessage) picks it up when data arrives.
					sendMessage(new GetBlockManifestMessage(timestamp, bmfRecordNumber));
				} else {
					log.info(msg("syncBlockManifest: LAST BLOCK NUMS MATCH! - serverLastBlockNum=" + serverLastBlockNum));
					bmfValid = true;
					performNextStep();
				}
			} finally {
				// Runs in every branch, including after performNextStep has already run later
				// steps, which open the manifest again themselves.
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Requests archive maintenance. Called due to receiving corrupt block manifest data.
	 */
	private void sendMaintenanceRequired() {
		// Used when received block data raises a BlockManifestRuntimeException; the true argument
		// is passed to the client's maintainArchive unchanged.
		BackupClient target = backupEntity;
		target.maintainArchive(true);
	}

	/**
	 * Receive block manifest data from the target and pass to the internal BMF.
	 * 
	 * @param message
	 */
	public void receiveMessage(BlockManifestDataMessage message) throws Exception {
		// Messages rejected by confirmMessage are dropped without any reply.
		if (!confirmMessage(message)) {
			return;
		}
		backupEntity.setValidateTime();
		ClientManifest2 manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				byte[] blockData = message.getData();
				boolean done = message.isDone();
				long firstRecordNum = message.getFirstRecordNum();
				long totalNumRecords = message.getTotalNumberRecords();

				// each record is 34 bytes (see getSourceBlockFromByteBuffer)
				if (blockData.length % 34 != 0) {
					throw new DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.length));
				}
				int numRecords = blockData.length / 34;

				// Progress uses this message's first record number and the target's total, and is
				// published as a stats event before any record is processed.
				BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(false, firstRecordNum,
					totalNumRecords);
				log.info(msg("BlockManifestDataMessage: Accepting block manifest - done=" + done + ", numInMsg=" + numRecords
					+ ", progress=" + progress));
				backupEntity.getStats().setSyncProgressStats(progress);
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				// PROCESS RECORDS
				MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
				File path = bmf.getPath();
				// Read once before the loop, so every record in this message is compared against
				// the same starting value.
				long lastBlockNum = bmf.getLastBlockNum();
				ByteBuffer buffer = ByteBuffer.wrap(blockData);
				SourceBlock block;
				long blockNumber;
				for (long i = 0; i < numRecords; i++) {
					block = getSourceBlockFromByteBuffer(buffer);
					blockNumber = block.getBlockNumber();
					// Example: with lastBlockNum 100, a record numbered 100 is skipped, 101 is
					// processed, and -1 is always skipped.
					if (blockNumber > -1L && blockNumber > lastBlockNum) {
						// Don't futz with removed blocks
						if (block.isRemoved()) {
							// Removed records are stored as new removed blocks carrying only the
							// number and are not checked against the manifest file.
							bmf.addExistingBlockRecord(SourceBlock.newRemovedBlock(blockNumber));
						} else {
							try {
								// Absolute position in the target's record sequence. Example:
								// firstRecordNum 500 and i 3 give 503, which BlockConfirmation
								// checks along with the manifest path.
								long recordNum = firstRecordNum + i;
								BlockConfirmation.confirmBlock(block, recordNum, path);
								// add block to bmf
								bmf.addExistingBlockRecord(block);
							} catch (BlockConfirmation.BadBlock e) {
								// A block that fails confirmation is left out and logged, and the
								// loop carries on with the next record.
								log.warn("BadBlock! Ignoring. " + block + ", " + e + ", " + path);
							}
						}
					}
					// Checks the sync control at i = 0, 100, 200 and so on, so a stop can end a
					// long message; SyncStopped is only logged below and does not close the
					// handler.
					if (i % 100 == 0) {
						control.check();
					}
				}
				if (done) {
					// bmfValid is set before confirmation, and the finally zeroes the resume point
					// even if confirmation or reset throws, so a finished replacement is never
					// resumed.
					bmfValid = true;
					try {
						long otherLastBlockNumber = message.getLastBlockNumber();
						confirmBlockManifestReplacement(bmf, otherLastBlockNumber);
						bmf.resetNewBlockNumber();
						bmf.reset();
					} finally {
						getClientProps().setBmfRecordNumber(0L).store();
					}
					log.info(msg("BlockManifestDataMessage: After replace of BMF. " + bmf));
					if (finest()) {
						log.trace(msg("BlockManifestDataMessage: Dumping source bmf *after*"));
						bmf.dumpBMF(dumpName(".after.csv"));
					}
					performNextStep();
				} else {
					// Example: firstRecordNum 500 with 100 records stores 600; after a restart
					// syncBlockManifest sends 600 in GetBlockManifestMessage if the local manifest
					// still holds at least 600 records.
					long endRecordNumber = firstRecordNum + numRecords;
					getClientProps().setBmfRecordNumber(endRecordNumber).store();
				}
			} catch (SyncStopped e) {
				log.info(msg("BlockManifestDataMessage: STOPPED"));
			} catch (BlockManifestRuntimeException e) {
				// Requests archive maintenance and clears the local transaction log before closing
				// the handler.
				sendMaintenanceRequired();
				manifest.getTxLog().clear();
				logAndClose(msg("BlockManifestDataMessage: BlockManifestRuntimeException receiving block manifest data! TxLog cleared and required maintenance requested. "
						+ e), e);
			} catch (Throwable e) {
				logAndClose("Exception receiving block manifest data!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * A known target number (above -1) that differs from the local one causes a removed-block
	 * record carrying the target's number to be appended. Example: target 250 and local 240 add
	 * removed block 250. Skipped blocks counted by a MultiSourceBlockManifest only produce a
	 * warning.
	 */
	private void confirmBlockManifestReplacement(IMultiBlockManifest bmf, long otherLastBlockNumber) throws IOException {
		// CHECK LAST BLOCK NUMBER
		if (otherLastBlockNumber > -1L) {
			long thisLastBlockNumber = bmf.getLastBlockNum();
			if (otherLastBlockNumber != thisLastBlockNumber) {
				DebugException d = new DebugException(
					msg("Last block nums DO NOT MATCH, add existing blocks to get to other last block number! otherLastBlockNumber="
						+ otherLastBlockNumber + ", thisLastBlockNumber=" + thisLastBlockNumber));
				log.warn(d.getMessage(), d);
				SourceBlock lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber);
				bmf.addExistingBlockRecord(lastBlock);
			}
		}
		if (bmf instanceof MultiSourceBlockManifest) {
			long numSkipped = ((MultiSourceBlockManifest) bmf).getNumSkipped();
			if (numSkipped > 0L) {
				DebugException d = new DebugException(msg("Blocks SKIPPED during sync! numSkipped=" + numSkipped));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Generate a SourceBlock object from the given byte buffer record.
	 */
	private static final SourceBlock getSourceBlockFromByteBuffer(ByteBuffer record) {
		// Fields are read in a fixed order and each call advances the buffer by 34 bytes, so calls
		// must run in sequence from the start; the length check in the caller keeps the last read
		// from running past the end.
		long blockNumber = record.getLong();
		int sourceLen = record.getInt();
		int sourceWeak = record.getInt();
		byte[] sourceMD5 = new byte[16];
		record.get(sourceMD5);
		byte state = record.get();
		byte type = record.get();
		return new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
	}

	/**
	 * Sends the identity properties for this target without waiting for a reply, then marks
	 * properties valid and continues.
	 */
	private void syncProperties() throws IOException, MessageException {
		backupEntity.setValidateTime();
		BackupSourceIdentityProperties props = backupEntity.getBackupManager().getBackupSourceIdentityProperties(
			backupEntity.getTargetId());
		log.debug(msg("syncProperties: Sending props=" + props));
		sendMessage(new SyncManifestPropertiesMessage(timestamp, props));
		propsValid = true;
		performNextStep();
	}

	/**
	 * Sync the transaction log with the target.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	private void syncTransactionLog() throws IOException, MessageException {
		// Only the checksum of the last local transaction is sent; the answer arrives in
		// receiveMessage(SyncTransactionLogResultMessage).
		backupEntity.setValidateTime();
		ClientManifest2 manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				ITransaction lastTx = manifest.getTxLog().getLastTransaction();
				if (fine()) {
					log.debug(msg("syncTransactionLog: Sending last tx=" + lastTx));
				}
				if (lastTx != null) {
					sendMessage(new SyncTransactionLogMessage(timestamp, lastTx.getTxChecksum()));
				} else {
					// An empty log gives no checksum to send, so the handler closes and
					// revalidates instead.
					log.warn(msg("NULL last tx found, unexpected.  Re-validate!"));
					revalidate();
				}
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Receive transaction log synch results from the target and apply to source.
	 * 
	 * @param message
	 */
	public void receiveMessage(final SyncTransactionLogResultMessage message) {
		// Both values null means the target reports a failed sync; otherwise the values are
		// captured as finals for the anonymous work item.
		if (confirmMessage(message) == false) {
			return;
		}
		backupEntity.setValidateTime();
		try {
			final MD5Value lastTargetTxChecksum = message.getLastTxChecksum();
			final List<ITransaction> targetTxs = message.getTransactions();
			final Collection<SecurePathSet> securePathSets = message.getSecurePathSet();
			final RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			final boolean done = message.isDone();
			if (lastTargetTxChecksum == null && targetTxs == null) {
				/*
				 * This sync failed
				 */
				log.warn(msg("SyncTransactionLogResultMessage: UNEXPECTED, both values are NULL. Re-validate!"));
				revalidate();
			} else {
				BackgroundWorkQueue queue = clientWorkQueue;
				if (queue == null) {
					throw new DebugRuntimeException("CLIENT WORK QUEUE IS NULL! - message=" + message);
				}
				// The work carries the message's own sync timestamp, which
				// performSyncTransactionLogOnSource checks with confirmSync before touching the
				// manifest.
				ABackupWork work = new ABackupWork("SyncTransactionLogOnSource", backupEntity) {

					@Override
					public int getPriority() {
						return 100;
					}

					@Override
					public void performWork() {
						performSyncTransactionLogOnSource(message.getSyncTimestamp(), lastTargetTxChecksum, targetTxs,
							securePathSets, retentionPolicy, done);
					}
				};
				queue.enqueue(work);
			}
		} catch (Throwable e) {
			// Any failure here, including the null-queue exception, closes the handler through
			// logAndClose.
			logAndClose("Exception receiving sync tx log result!", e);
		}
	}

	/**
	 * Perform sync operation on the source manifest.
	 * 
	 * @param syncTimestamp
	 * @param lastTargetTxChecksum
	 * @param targetTxs
	 */
	private void performSyncTransactionLogOnSource(long syncTimestamp, MD5Value lastTargetTxChecksum,
		List<ITransaction> targetTxs, Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy, boolean done) {
		// Work whose timestamp fails confirmSync does nothing, not even a log entry.
		if (!confirmSync("performSyncTransactionLogOnSource", syncTimestamp)) {
			return;
		}
		backupEntity.setValidateTime();
		ClientManifest2 manifest = openAndConfirmManifest();
		if (manifest != null) {
			TransactionLog txLog = manifest.getTxLog();
			try {
				control.check();
				// Decides whether this batch ends the sync: in apply mode only a batch marked done
				// does, and in rollback mode it always does.
				boolean revalidate;
				if (lastTargetTxChecksum == null) {
					/*
					 * NULL lastTargetTxChecksum means we should apply this set of target transactions at the source
					 */
					try {
						int numTransactionsApplied = applyTargetTransactionsAtSource(targetTxs, manifest, securePathSets,
							retentionPolicy);
						// Validation is marked only when the final batch applied none of its
						// transactions, for example a final batch holding only VersionAdded
						// entries, which the apply loop does not handle.
						if (done && numTransactionsApplied == 0) {
							// we marked as valid.
							markAsValidated(manifest);
						}
						revalidate = done;
					} catch (ArchiveMaintenanceJob.ClearTxLogException e) {
						// A ClearTxLogException thrown by a reduction job clears the local log and
						// forces revalidation.
						log.warn(msg("Caught ClearTxLogException exception!, Clearing TX Log and revalidating! " + e));
						txLog.clear();
						revalidate = true;
					}
				} else {
					revalidate = true;
					/*
					 * Back out transactions until there is a match on the source transaction log at source tx checksum
					 */
					ITransaction lastMatchTx = txLog.getMatchingTransaction(lastTargetTxChecksum);
					log.debug(msg("TX-CLIENT: lastMatchTx=" + lastMatchTx));
					if (lastMatchTx != null) {
						// Holding the manifest's monitor makes other code that synchronizes on the
						// same manifest wait until the rollback and validation finish.
						synchronized (manifest) {
							// rollback from current location to the matching transaction.
							SourceRollbackHandler rollbackHandler = new SourceRollbackHandler(manifest);
							// Rolls back every local transaction after the matching one through
							// SourceRollbackHandler, which undoes version additions and queues
							// those files for retry.
							txLog.rollbackTransactionsAfterTxChecksum(lastMatchTx.getTxChecksum(), rollbackHandler, 10000);
							markAsValidated(manifest);
						}
					} else {
						log.warn(msg("TX-CLIENT: NO MATCH; CLEARING TX. Failed to find match for lastTargetTxChecksum="
							+ lastTargetTxChecksum));
						// With no common point the whole local log is cleared; revalidate is
						// already true, so the handler closes afterwards.
						txLog.clear();
					}
				}
				// When revalidate is false, more batches from the target are expected and the
				// handler stays open.
				if (revalidate) {
					if (finest()) {
						log.trace(msg("TX-CLIENT: Dumping tl *after*"));
						txLog.dumpTL(dumpName(".after.csv"));
					}
					log.info(msg("TX-CLIENT: DONE; Re-valiating..."));
					revalidate();
				}
			} catch (SyncStopped e) {
				log.info(msg("TX-CLIENT: STOPPED"));
			} catch (Throwable e) {
				logAndClose("TX-CLIENT: Exception performing sync on source side!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Apply the given transactions to the local manifest.
	 * 
	 * @param targetTxs
	 * @param manifest
	 * @return the number of transactions applied
	 * @throws IOException
	 * @throws CryptoException
	 * @throws MessageException
	 */
	private int applyTargetTransactionsAtSource(List<ITransaction> targetTxs, ClientManifest2 manifest,
		Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy) throws IOException, CryptoException,
		MessageException, ArchiveMaintenanceJob.ClearTxLogException {
		// Dispatches each transaction by type in list order. Handled types are counted and
		// committed to the local log even when they found nothing to change; unhandled types are
		// neither counted nor committed.
		log.debug(msg("TX-CLIENT: REMOTE MATCH; Remote match found, applying #remote txs=" + targetTxs.size()));
		TransactionLog txLog = manifest.getTxLog();
		int numTransactionsApplied = 0;
		for (ITransaction tx : targetTxs) {
			control.check();
			boolean applied = true;
			// Only a block that is present and not yet removed is removed; a missing or already
			// removed block is just logged, and the transaction still counts.
			if (tx instanceof BlockRemoved) {
				long blockNum = ((BlockRemoved) tx).getBlockNumber();
				SourceBlock block = manifest.getSourceBlockManifest().getSourceBlock(blockNum);
				if (block != null && block.isRemoved() == false) {
					log.warn(msg("TX-CLIENT: Removing block=" + block));
					manifest.getBlockManifest().removeBlock(block.getBlockNumber());
				} else {
					log.debug(msg("TX-CLIENT: BlockRemoved transaction but block not found for blockNum=" + blockNum));
				}
			} else if (tx instanceof FileRefresh) {
				FileRefresh fr = (FileRefresh) tx;
				log.debug(msg("TX-CLIENT: Adding file for refresh...fileId=" + tx.getFileId()));
				// The refresh is queued only if the file manifest still has an entry for the file.
				FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(fr.getFileId());
				if (entry != null) {
					addForRefresh(entry.getSecureFileVersion().getBackupFile());
				}
			} else if (tx instanceof FileRemoved) {
				FileRemoved fr = (FileRemoved) tx;
				manifest.removeBackupFile(fr.getFileId(), tx.getTimestamp(), false);
				log.debug(msg("TX-CLIENT: File removed...fileId=" + tx.getFileId()));
			} else if (tx instanceof FileTruncated) {
				FileTruncated ft = (FileTruncated) tx;
				// The entry is read before truncation so the retry can still be queued from it
				// afterwards.
				FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(ft.getFileId());
				manifest.truncateBackupFile(ft.getFileId(), false);
				// mark this file for retry at target.
				log.debug(msg("TX-CLIENT: File truncated, adding for retry...fileId=" + ft.getFileId()));
				if (entry != null) {
					addForRetry("FileTruncated", entry.getSecureFileVersion().getBackupFile());
				}
			} else if (tx instanceof VersionRemoved) {
				VersionRemoved vr = (VersionRemoved) tx;
				// Both the entry and its history are needed; if either is missing nothing changes,
				// yet the transaction is still committed.
				FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(vr.getFileId());
				if (entry != null) {
					FileHistory fileHistory = manifest.getFileManifest().getFileHistory(vr.getFileId());
					if (fileHistory != null) {
						manifest.removeVersion(entry.getSecureFileVersion().getBackupFile(), vr.getTimestamp(), fileHistory, false);
						log.debug(msg("TX-CLIENT: Latest version removed, adding for retry...fileId=" + entry.getFileId()));
						addForRetry("VersionRemoved", entry.getSecureFileVersion().getBackupFile());
					}
				}
			} else if (tx instanceof MissingParent) {
				// TARGET launches a missing parent request, this launches a response
				FileManifest fmf = manifest.getFileManifest();
				FileId childFileId = tx.getFileId();
				SecureFileVersion childSvf = fmf.getSecureBackupFileVersion(childFileId);
				if (childSvf != null) {
					SecureBackupFile childSecureBackupFile = childSvf.getBackupFile();
					applyMissingParent(manifest, childSecureBackupFile);
				} else {
					// A fresh lock is made for each wait and is held while the not-found message
					// is sent, so the reply's signal is awaited for up to 30 seconds. A timeout or
					// interrupt leaves signaled false, and the transaction is still committed.
					missingParentLock = new WaitLock();
					boolean signaled = false;
					try {
						missingParentLock.lock();
						log.warn(msg("TX-CLIENT: Missing Parent entry NOT FOUND, request from target (waiting up to 30s) - childFileId="
							+ childFileId));
						sendMessage(new MissingParentNotFoundMessage(timestamp, childFileId));
						signaled = missingParentLock.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// A-OK
					} finally {
						missingParentLock.unlock();
						missingParentLock = null;
					}
					if (signaled == false) {
						log.warn(msg("TX-CLIENT: Failed to receive missing parent respose - childFileId=" + childFileId));
					}
				}
			} else if (tx instanceof CorruptionDetected) {
				CorruptionDetected cd = (CorruptionDetected) tx;
				log.warn(msg("TX-CLIENT: CorruptionDetected - " + cd));
				backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, cd.getTimestamp(), cd.getNumFilesRemoved(), cd
					.getNumBadBlocks()));
			} else if (tx instanceof VersionReductionStarted) {
				VersionReductionStarted rs = (VersionReductionStarted) tx;
				log.info(msg("TX-CLIENT: VersionReductionStarted - " + rs));
				// Each reduction transaction builds its own job from the path sets and retention
				// policy carried by the same result message.
				ArchiveMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
				job.applyReductionStartedTx(manifest, rs);
			} else if (tx instanceof VersionReductionPoint) {
				VersionReductionPoint point = (VersionReductionPoint) tx;
				log.info(msg("TX-CLIENT: VersionReductionPoint - " + point));
				ArchiveMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
				job.applyReductionPointTx(point);
			} else if (tx instanceof VersionReductionCompleted) {
				VersionReductionCompleted rc = (VersionReductionCompleted) tx;
				log.info(msg("TX-CLIENT: VersionReductionCompleted - " + rc));
				ArchiveMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
				job.applyReductionCompletedTx(rc);
			} else {
				applied = false;
			}
			if (applied) {
				numTransactionsApplied++;
				// Committing as each transaction is applied keeps the local log in the target's
				// order, so a stop partway through leaves only the applied transactions logged.
				txLog.commitTransaction(tx);
			}
		}
		log.debug(msg("TX-CLIENT: DONE APPLYING REMOTE TXS; numTransactionsApplied=" + numTransactionsApplied));
		return numTransactionsApplied;
	}

	/**
	 * Builds the missing parents of the given child, adds them to the manifest and sends them to the target.
	 * 
	 * @param manifest
	 * @param childSecureBackupFile
	 * @throws IOException
	 * @throws MessageException
	 */
	private void applyMissingParent(ClientManifest2 manifest, SecureBackupFile childSecureBackupFile) throws IOException,
		MessageException {
		try {
			// The child is decrypted with the manager's ciphers, and the cipher pair chosen by its
			// path encoding type builds the parent items. These are added locally first, then sent
			// to the target. A CryptoException is logged and nothing is sent.
			BackupCiphers ciphers = backupEntity.getBackupManager().getBackupCiphers();
			List<Manifest.MissingParentItem> missingParents = new ArrayList<Manifest.MissingParentItem>();
			BackupFile child = childSecureBackupFile.toBackupFile(ciphers);
			ICipherPair cipher = ciphers.getCipherPair(childSecureBackupFile.getEncPathType());
			manifest.buildMissingParentItems(missingParents, child, cipher);
			log.info(msg("TX-CLIENT: Checking missing parents for child=" + child));
			manifest.addMissingParents(missingParents);
			sendMessage(new MissingParentMessage(timestamp, missingParents));
		} catch (CryptoException e) {
			DebugException d = new DebugException(msg("TX-CLIENT: CryptoException getting child of missing parent - "
				+ childSecureBackupFile + ", " + e), e);
			log.warn(d.getMessage(), d);
		}
	}

	/**
	 * Rollback handler to provide internal access to rolling back.
	 */
	private class SourceRollbackHandler implements TransactionLog.IRollbackHandler {

		/**
		 * Both counters only feed log lines: numRolledBack counts VersionAdded transactions, and
		 * count counts every transaction seen.
		 */
		private final ClientManifest2 manifest;
		private long numToRollback;
		private long numRolledBack;
		private long count;

		public SourceRollbackHandler(ClientManifest2 manifest) {
			this.manifest = manifest;
		}

		@Override
		public void init(long numToRollback) throws Exception {
			// Receives the total to roll back before any batch arrives; it is used only in log
			// messages.
			this.numToRollback = numToRollback;
			log.info(msg("TX-CLIENT: LOCAL MATCH; START Rolling back. numToRollback=" + numToRollback));
		}

		@Override
		public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
			for (ITransaction tx : transactions) {
				control.check();
				if (tx instanceof VersionAdded) {
					VersionAdded version = (VersionAdded) tx;
					// A null result means the version was not found, so nothing is queued for
					// retry.
					SecureBackupFile sbf = manifest.rollbackVersion(version.getFileId(), version.getTimestamp());
					if (sbf != null) {
						log.debug(msg("TX-CLIENT: LOCAL MATCH; Adding for retry...fileId=" + sbf.getFileId()));
						addForRetry("VersionAdded", sbf);
					} else {
						log.debug(msg("TX-CLIENT: Rollback version NOT FOUND! " + version));
					}
					numRolledBack++;
				}
				count++;
			}
			log.debug(msg("TX-CLIENT: LOCAL MATCH; Rolled backup " + count + "/" + numToRollback + ", numRolledBack="
				+ numRolledBack));
			if (done) {
				log.info(msg("TX-CLIENT: LOCAL MATCH; DONE Rolling back. numToRollback=" + numToRollback + ", numRolledBack="
					+ numRolledBack));
			}
		}
	}

	/**
	 * Builds a {@link ArchiveMaintenanceJob} using different maintenance instructions so it can be used to apply reduce
	 * transactions.
	 * 
	 * @param securePathSets
	 * @param retentionPolicy
	 */
	private ArchiveMaintenanceJob buildReduceJob(Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy) {
		// A new resource and job are built on each call; they share the handler's control so a
		// stop request reaches the job as well.
		ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(backupEntity);
		ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);
		job.setSecurePathCache(getCache());
		job.enableReduce(retentionPolicy, securePathSets);
		return job;
	}

	/**
	 * Adds the file described in the sbf to the retry queue. This operation is only meaningful if the backupEntity is a
	 * BackupClient.
	 * 
	 * @param msg
	 * @param sbf
	 */
	private void addForRetry(String msg, SecureBackupFile sbf) {
		// A CryptoException is logged and not rethrown, so one bad file does not stop the
		// transaction loop.
		if (backupEntity instanceof BackupClient) {
			BackupClient target = (BackupClient) backupEntity;
			try {
				target.addForRetry(sbf);
			} catch (CryptoException e) {
				DebugException d = new DebugException(msg("TX-CLIENT: " + msg + "- CryptoException adding for retry- " + e
					+ ", " + sbf));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Adds the file described in the sbf for refresh. This operation is only meaningful if the backupEntity is a
	 * BackupClient.
	 * 
	 * @param sbf
	 */
	private void addForRefresh(SecureBackupFile sbf) {
		// Any exception is logged and swallowed, so a failed refresh request does not stop the
		// transaction loop.
		if (backupEntity instanceof BackupClient) {
			BackupClient target = (BackupClient) backupEntity;
			try {
				target.addForRefresh(sbf);
			} catch (Exception e) {
				DebugException d = new DebugException(msg("TX-CLIENT: Exception adding for refresh- " + e + ", " + sbf));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Handle missing parent message.
	 * 
	 * @param message
	 */
	public void receiveMessage(MissingParentNotFoundResponseMessage message) {
		// The finally signals the waiting lock even when the message is rejected or no manifest
		// opens, so the apply loop can stop waiting before its 30-second limit.
		try {
			if (confirmMessage(message) == false) {
				return;
			}
			ClientManifest2 manifest = openAndConfirmManifest();
			if (manifest != null) {
				try {
					SecureBackupFile secureBackupFile = message.getSecureBackupFile();
					log.info(msg("TX-CLIENT: MissingParentNotFoundResponseMessage: applying missing parents - secureBackupFile="
						+ secureBackupFile));
					applyMissingParent(manifest, secureBackupFile);
				} catch (SyncStopped e) {
					log.info(msg("TX-CLIENT: STOPPED"));
				} catch (Throwable e) {
					logAndCloseWithManifestCheck("Exception receiving missing parent not found response msg!", e);
				} finally {
					mgr().closeManifest(manifest);
				}
			}
		} finally {
			WaitLock.signalAll(missingParentLock);
		}
	}

	/**
	 * Send SyncBackupPaths message to the target.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	private void syncBackupPaths() throws IOException, MessageException {
		backupEntity.setValidateTime();
		// Builds one secure path set for each configured backup set whose destination includes
		// this remote id.
		Collection<SecurePathSet> securePathSets = new ArrayList<SecurePathSet>();
		List<BackupSetConfig> sets = backupEntity.getBackupManager().getConfig().backupSets.values();
		for (BackupSetConfig set : sets) {
			if (set.isDestination(backupEntity.getRemoteId())) {
				BackupPathsConfig backupPaths = set.backupPaths;
				PathSet pathSet = backupPaths.pathSet.getValue();
				Long lastModified = backupPaths.lastModified.getValue();
				// A non-positive lastModified is reset to now before the sum is read below, so the
				// sum sent reflects the corrected values.
				if (lastModified <= 0L) {
					// VALIDATION CHECK
					log.warn(msg("syncBackupPaths: INVALID lastModified=" + lastModified + " for backupSetId=" + set.getId()
						+ ", resetting to now!"));
					backupPaths.setLastModifiedToNow();
					lastModified = backupPaths.lastModified.getValue();
				}
				SecurePathSet securePathSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
				securePathSets.add(securePathSet);
			}
		}
		Long lastModifiedSum = backupEntity.getBackupManager().getConfig().backupSets
			.getBackupSetPathsLastModifiedSum(backupEntity.getRemoteId());
		RetentionPolicy retentionPolicy = backupEntity.getBackupManager()
			.getRetentionPolicy(Long.valueOf(backupEntity.getRemoteId()));
		log.debug(msg("syncBackupPaths: Sending lastModifiedSum=" + lastModifiedSum + ", sets=" + sets + ", retentionPolicy="
			+ retentionPolicy));
		// Sent without waiting for a reply; paths are marked valid and the chain continues to
		// properties.
		sendMessage(new SyncBackupPathsMessage(timestamp, lastModifiedSum, securePathSets, retentionPolicy));
		pathsValid = true;
		performNextStep();
	}

	/**
	 * Clearing all four flags makes the chain rerun every step, starting with block manifest sync
	 * once the file histories finish.
	 */
	public void replaceManifest() throws IOException, MessageException {
		backupEntity.setValidateTime();
		bmfValid = false;
		txValid = false;
		propsValid = false;
		pathsValid = false;
		BackupClientProperties props = getClientProps();
		int fmfEntryNumber = props.getFmfEntryNumber();
		if (fmfEntryNumber > 0) {
			ClientManifest2 manifest = openAndConfirmManifest();
			if (manifest != null) {
				try {
					int numEntries = manifest.getFileManifest().getNumEntries();
					// Example: a resume point of 2000 with only 1500 local entries is rejected,
					// and the replacement starts over at 0.
					if (fmfEntryNumber <= numEntries) {
						log.info(msg("replaceManifest(): RESUMING replace manifest called! fmfEntryNumber=" + fmfEntryNumber
							+ ", numEntries=" + numEntries));
					} else {
						log.warn(msg("replaceManifest(): Resume point found but INCORRECT numEntries...start over! fmfEntryNumber="
							+ fmfEntryNumber + ", numEntries=" + numEntries));
						fmfEntryNumber = 0;
					}
				} finally {
					mgr().closeManifest(manifest);
				}
			}
		}
		if (fmfEntryNumber == 0) {
			log.info(msg("replaceManifest(): REPLACE MANIFEST called!"));
			// nuke the whole thing
			long lastBackupTimestamp = props.getLastBackupTimestamp();
			if (lastBackupTimestamp <= 0L) {
				log.info(msg("No last backup, setting lastBackupTimestamp to now."));
				lastBackupTimestamp = System.currentTimeMillis();
			}
			long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
			mgr().clear();
			props.reset();
			props.setLastBackupTimestamp(lastBackupTimestamp);
			props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
			props.store();
		}
		// Asks for file histories from the resume point, or from 0 after a full reset; replies
		// arrive in receiveMessage(BackupFileHistoriesMessage).
		sendMessage(new GetBackupFileHistoriesMessage2(timestamp, fmfEntryNumber));
	}

	public void receiveMessage(BackupFileHistoriesMessage message) {
		if (!confirmMessage(message)) {
			return;
		}

		backupEntity.setValidateTime();

		ClientManifest2 manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				FileManifest fm = manifest.getFileManifest();
				Collection<byte[]> backupFileHistories = message.getBackupFileHistories();
				int lastEntryNumber = message.getEntryNumber();
				int numSavedFiles = message.getNumSavedFiles();
				boolean done = message.isDone();

				// The true flag and lastEntryNumber + 1 feed the progress stats published before
				// any entry is saved.
				BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(true,
					lastEntryNumber + 1, numSavedFiles);
				log.info(msg("Accepting backup files and file history - done=" + done + ", progress=" + progress + ", num="
					+ backupFileHistories.size()));
				backupEntity.getStats().setSyncProgressStats(progress);
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				for (byte[] bfBytes : backupFileHistories) {
					control.check();
					BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bfBytes));
					SecureBackupFile backupFile = bfh.getBackupFile();
					FileHistory fileHistory = bfh.getFileHistory();
					VersionData lastVersionData;
					// A history with a last version is saved together with that version as the
					// current entry.
					if (fileHistory != null && (lastVersionData = fileHistory.getLastVersionData()) != null) {
						fm.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(backupFile, lastVersionData), fileHistory);
					} else {
						// files with no versions are saved as removed entries
						fm.saveRemovedEntry(backupFile);
					}
				}

				if (done) {
					// Setting txValid sends the next performNextStep to block manifest sync. The
					// finally zeroes the resume point even if markAsValidated throws.
					txValid = true;
					try {
						markAsValidated(manifest);
					} finally {
						getClientProps().setFmfEntryNumber(0).store();
					}

					log.info(msg("BackupFileHistoriesMessage: After replace of FMF. " + fm));

					performNextStep();
				} else {
					// Example: lastEntryNumber 999 stores 1000, which replaceManifest sends as the
					// next start if the local manifest still holds at least 1000 entries.
					getClientProps().setFmfEntryNumber(lastEntryNumber + 1).store();
				}
			} catch (SyncStopped e) {
				log.info(msg("BackupFileHistoriesMessage: STOPPED"));
			} catch (Throwable e) {
				logAndClose("Exception receiving backup file histories!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}
}
