/*
 * Wraps one backup's manifest data files (transaction log, file manifest and block manifest)
 * behind synchronized operations that save, delete, remove, truncate and roll back file versions,
 * and that look them up by timestamp. Most mutations commit a transaction-log record, some only
 * when the caller asks, and they keep the shared BackupStats counters in step. Data blocks go
 * either to a source block manifest or to a block archive, chosen by the runtime type of the block
 * manifest. Directory listings and recursive contents trees are built from child file ids resolved
 * at a timestamp, where 0 means the latest version. Placeholder parent directories can be
 * synthesized for a child whose parents are missing, walking up its path toward root.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses can only be created within this package, because the constructor is package-private.
 * Every accessor reads the data files fetched from the context when the object is built.
 */
public abstract class ClientManifest2 {
  private static final Logger log = LoggerFactory.getLogger(ClientManifest2.class);

  /**
   * Supplies the data files, the stats, the backup id and the source/target identity used by
   * diagnoseBlockManifest.
   */
  private final IClientManifest2Context mgr;
  /**
   * Captured once in the constructor. The TL, FMF and BMF accessors below all read through this
   * reference.
   */
  private final ManifestDataFiles dataFiles;
  private final BackupStats stats;

  ClientManifest2(IClientManifest2Context mgr) {
    this.mgr = mgr;
    this.dataFiles = mgr.getDataFiles();
    this.stats = mgr.getStats();
  }

  public boolean isOpen() {
    // A context with no data files reports closed instead of throwing.
    return (dataFiles != null && dataFiles.isOpen());
  }

  /**
   * Empties the TL, then the FMF, then the BMF. An IOException partway through leaves the later
   * stores untouched.
   */
  void clearManifest() throws IOException {
    this.getTxLog().clear();
    this.getFileManifest().clear();
    this.getBlockManifest().clear();
  }

  public TransactionLog getTxLog() {
    return dataFiles.getTransactionLog();
  }

  public FileManifest getFileManifest() {
    return dataFiles.getFileManifest();
  }

  public IMultiBlockManifest getBlockManifest() {
    return dataFiles.getBlockManifest();
  }

  /**
   * The source side keeps a MultiSourceBlockManifest. Any other block manifest type is logged and
   * turned into an unchecked exception, so callers must know which side they are on.
   */
  public MultiSourceBlockManifest getSourceBlockManifest() {
    IBlockManifest blockManifest = getBlockManifest();
    if (blockManifest instanceof MultiSourceBlockManifest mbsm) {
      return mbsm;
    } else {
      log.error("getSourceBlockManifest called when blockManifest ({}) wasn't a MultiSourceBlockManifest", blockManifest);
      throw new RuntimeException("getSourceBlockManifest called on a destination manifest");
    }
  }

  /**
   * Counterpart of getSourceBlockManifest for the side that stores BackupData blocks in a
   * MultiBlockArchive. It fails the same way when the type does not match.
   */
  public MultiBlockArchive getBlockArchive() {
    IBlockManifest blockManifest = getBlockManifest();
    if (blockManifest instanceof MultiBlockArchive) {
      return (MultiBlockArchive) blockManifest;
    } else {
      log.error("getBlockArchive called when blockManifest ({}) wasn't a MultiBlockArchive", blockManifest);
      throw new RuntimeException("getBlockArchive called on a source manifest");
    }
  }

  public void saveSourceBlock(SourceBlock sourceBlock) throws IOException {
    var sbm = getSourceBlockManifest();
    sbm.addBlockRecord(sourceBlock);
  }

  /**
   * @return The size of the block written.
   */
  public synchronized int saveBackupData(BackupData backupData) throws IOException {
    // Writes the block to the archive, then updates three server counters by the block's backup
    // length. Example: a 4096-byte block adds 4096 to the session bytes sent and to the manifest
    // size, and subtracts 4096 from the estimated free space.
    var bfm = getBlockArchive();
    bfm.addBlockRecord(backupData);
    int backupLength = backupData.getBackupLength();
    // Assumes the context's stats are BackupServerStats. Otherwise this cast throws
    // ClassCastException after the block has already been written.
    var bss = (BackupServerStats) stats;
    bss.incrementSessionActualBytesSent(backupLength);
    bss.adjustEstimatedFreeSpace(-backupLength);
    bss.adjustManifestSize(backupLength);
    return backupLength;
  }

  public synchronized BackupData getBackupData(long blockNumber) throws IOException {
    return getBlockArchive().getBackupData(blockNumber);
  }

  /**
   * The version.timestamp determines the timestamp of the committed transaction. If the keep state is set, the blocks
   * of the saved version are marked with it.
   */
  public synchronized void saveBackupFile(SecureFileVersion secureFileVersion, VersionData versionData,
      byte keepContentsState) throws IOException {

    // Commits first, so the file history already holds the new version when its block list is read
    // below.
    commitFileVersion(secureFileVersion, versionData);
    if (BlockRecord.isKeepState(keepContentsState)) {
      var fileHistory = getFileManifest().getFileHistory(secureFileVersion.getFileId());
      // Fetches the block numbers recorded for exactly this version's timestamp. A null list means
      // there is nothing to mark.
      long[] blockList = fileHistory.getBlockList(versionData.getTimestamp());
      if (blockList != null) {
        if (finer()) {
          log.trace(msg("Marking blocks as in-use. keepBlockState=" + keepContentsState + ", #blocks" + blockList.length
              + ", " + secureFileVersion));
        }
        // Sorts in place so the blocks are marked in ascending block-number order.
        Arrays.sort(blockList);
        var bmf = getBlockManifest();
        for (long blockNumber : blockList) {
          bmf.markAsKeep(blockNumber, keepContentsState);
        }
      }
    }
    if (finer()) {
      log.trace(msg("Done *saving* a backup file. " + secureFileVersion));
    }
  }

  /**
   * Store a deleted version.
   */
  public synchronized void deleteBackupFile(SecureFileVersion secureFileVersion) throws IOException {
    // Only checked when assertions are enabled. Otherwise a non-deleted version is stored here
    // with no version data.
    assert secureFileVersion.getVersion().isDeleted();
    // A deleted version carries no VersionData.
    commitFileVersion(secureFileVersion, null);
    if (finer()) {
      log.trace(msg("Done *deleting* a backup file. " + secureFileVersion));
    }
  }

  /**
   * Writes the VersionAdded record before the FMF update, so a failed FMF write still leaves the
   * record in the TL. Every call counts one completed file for the session, but the backed-up file
   * count rises only when the FMF reports the file as new. Example: saving three versions of one
   * new file adds 3 completed and 1 backed up.
   */
  private void commitFileVersion(SecureFileVersion secureFileVersion, VersionData versionData) throws IOException {
    // Every saved version gets a VersionAdded record in the TL
    getTxLog().commitTransaction(
        new VersionAdded(secureFileVersion.getVersion().getTimestamp(), secureFileVersion.getFileId()));
    boolean newFile = getFileManifest().saveSecureBackupFileVersionData(secureFileVersion, versionData, false);
    stats.incrementSessionFilesCompleted(1);
    if (newFile) {
      stats.adjustNumFilesBackedUp(1);
    }
  }

  /**
   * Remove a backup file from the file manifest.
   */
  public synchronized void removeBackupFile(FileId fileId, long timestamp, boolean commitTxRecord) throws IOException {
    // Unlike truncateBackupFile, the transaction timestamp comes from the caller. The backed-up
    // count drops by one whether or not the FMF held an entry.
    Stopwatch t = new Stopwatch();
    var fm = getFileManifest();
    fm.removeSecureBackupFile(fileId);
    if (commitTxRecord) {
      getTxLog().commitTransaction(new FileRemoved(timestamp, fileId));
    }
    stats.adjustNumFilesBackedUp(-1);
    if (finer()) {
      log.trace(msg("Done *removing* a backup file - time (ms)=" + t.stop() + ", fileId=" + fileId + ", commitTxRecord="
          + commitTxRecord));
    }
  }

  /**
   * Truncate a backup file. Removes ALL versions with no easy way to roll back. Don't do this without thought!
   */
  public synchronized void truncateBackupFile(FileId fileId, boolean commitTxRecord) throws IOException {
    Stopwatch t = new Stopwatch();
    var fm = getFileManifest();
    // Performs the same FMF removal as removeBackupFile. Only the record type and its timestamp
    // differ.
    fm.removeSecureBackupFile(fileId);
    if (commitTxRecord) {
      // The FileTruncated record is stamped with the current wall-clock time, not a version
      // timestamp.
      long timestamp = System.currentTimeMillis();
      getTxLog().commitTransaction(new FileTruncated(timestamp, fileId));
    }
    stats.adjustNumFilesBackedUp(-1);
    if (finer()) {
      log.trace(msg("Done *truncating* a backup file - time (ms)=" + t.stop() + ", fileId=" + fileId
          + ", commitTxRecord=" + commitTxRecord));
    }
  }

  public synchronized Version getVersion(FileId fileId, long timestamp) throws IOException {
    // Exact-timestamp lookup in the version history. Returns null when the file has no history.
    var versionHistory = getFileManifest().getVersionHistory(fileId);
    if (versionHistory != null) {
      return versionHistory.getVersion(timestamp);
    }
    return null;
  }

  public synchronized Version getLastVersion(FileId fileId) throws IOException {
    // Reads the version stored in the FMF entry itself, not in the version history.
    var sfv = getFileManifest().getSecureBackupFileVersion(fileId);
    if (sfv != null) {
      return sfv.getVersion();
    }
    return null;
  }

  /**
   * @param timestamp 0 resolves to the last version
   */
  public synchronized Version getClosestVersion(FileId fileId, long timestamp) throws IOException {
    // Timestamp 0 short-circuits to the FMF entry's stored version.
    if (timestamp == 0) {
      return getLastVersion(fileId);
    }
    var versionHistory = getFileManifest().getVersionHistory(fileId);
    if (versionHistory != null) {
      return versionHistory.getClosestVersion(timestamp);
    }
    return null;
  }

  public synchronized Collection<Version> getVersions(FileId fileId) throws IOException {
    var versionHistory = getFileManifest().getVersionHistory(fileId);
    if (versionHistory != null) {
      return versionHistory.getAllVersions();
    }
    // Returns an empty list instead of null when there is no history, so callers can iterate the
    // result directly.
    return new ArrayList<>(0);
  }

  public synchronized VersionSet getVersionSet(FileId fileId) throws IOException {
    var versions = getVersions(fileId);
    var versionSet = new VersionSet();
    if (versions != null) {
      versionSet.addAll(versions);
    }
    return versionSet;
  }

  /**
   * @return null if an entry is not found in the FMF.
   * @see getVersion
   */
  public synchronized SecureFileVersion getFileVersion(FileId fileId, long timestamp) throws IOException {
    // Requires an exact timestamp match. The version found is then paired with the file's current
    // backup file from the FMF.
    var version = getVersion(fileId, timestamp);
    if (version != null) {
      return getFileVersion(fileId, version);
    } else {
      if (finer()) {
        log.trace("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
      }
    }
    return null;
  }

  /**
   * @see getClosestVersion
   */
  public synchronized SecureFileVersion getClosestFileVersion(FileId fileId, long timestamp) throws IOException {
    // Timestamp 0 returns the FMF entry as stored and skips the version history entirely.
    if (timestamp == 0) {
      return getFileManifest().getSecureBackupFileVersion(fileId);
    }
    Version version = getClosestVersion(fileId, timestamp);
    if (version != null) {
      return getFileVersion(fileId, version);
    } else {
      if (finer()) {
        log.trace("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
      }
      return null;
    }
  }

  /**
   * Returns FileVersions with a timestamp of closest version prior to the parameter @param timestamp.
   *
   * @param timestamp 0 resolves to the last version
   */
  public synchronized SecureFileVersionSet getChildrenFileVersions(final FileId fileId, final long timestamp,
      final boolean includeDeleted) throws IOException {
    return getChildrenFileVersions(fileId, timestamp, includeDeleted, null);
  }

  public synchronized SecureFileVersionSet getChildrenFileVersions(final FileId fileId, final long timestamp,
      final boolean includeDeleted, final FileVersionSetBatch batch) throws IOException {
    // The batch may be null, which is what the three-argument overload passes.
    final List<FileId> childFileIds = getFileManifest().getChildrenFileIds(fileId, batch);
    if (childFileIds != null && childFileIds.size() > 0) {
      // Mutates the child list before versions are resolved, so the macOS volume rewriting also
      // applies to the returned set.
      adjustMacVolumes(fileId, childFileIds);
    }
    // A null or empty child list yields an empty set.
    return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
  }

  /* Hides "/" and "/Volumes/" from the children lists, presenting the content of the volumes in their place. */
  private void adjustMacVolumes(FileId fileId, List<FileId> childFileIds) throws IOException {
    // Iterates over a copy because childFileIds is appended to and removed from inside the loop.
    // Both the current and the legacy ids for "/" and "/Volumes/" are recognised.
    if (FileId.ROOT_ID.equals(fileId)) {
      List<FileId> copy = new ArrayList<>(childFileIds);
      for (FileId rootLevelFileId : copy) {
        if (FileId.SLASH_ID.equals(rootLevelFileId) || FileId.SLASH_ID_LEGACY.equals(rootLevelFileId)) {
          List<FileId> slashesChildFileIds = getFileManifest().getChildrenFileIds(rootLevelFileId);

          if (slashesChildFileIds != null) {
            List<FileId> additional = new ArrayList<>();
            int numVolumes = 0;

            for (FileId slashChildFileId : slashesChildFileIds) {
              if (FileId.VOLUMES_ID.equals(slashChildFileId) || FileId.VOLUMES_ID_LEGACY.equals(slashChildFileId)) {
                numVolumes++;
                List<FileId> volumeChildFileIds = getFileManifest().getChildrenFileIds(slashChildFileId);

                if (volumeChildFileIds != null) {
                  additional.addAll(volumeChildFileIds);
                }
              }
            }
            // Example: if "/" has only [Volumes] and Volumes holds [A, B], the root list gains A
            // and B and loses "/". If "/" has [Volumes, Users], A and B are added but "/" stays,
            // because Users would otherwise be hidden.
            if (additional.size() > 0) {
              childFileIds.addAll(additional);
              if (slashesChildFileIds.size() == numVolumes) {
                childFileIds.remove(rootLevelFileId);
              }
            }
          }
        }
      }
    } else if (FileId.SLASH_ID.equals(fileId) || FileId.SLASH_ID_LEGACY.equals(fileId)) {
      // When "/" itself is listed, its volumes entries are dropped, because their contents are
      // already shown at the root level.
      Iterator<FileId> iterator = childFileIds.iterator();
      while (iterator.hasNext()) {
        FileId childFileId = iterator.next();
        if (FileId.VOLUMES_ID.equals(childFileId) || FileId.VOLUMES_ID_LEGACY.equals(childFileId)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Resolves each id separately against the FMF and version history. Ids with no version, and
   * deleted versions unless requested, are left out of the set.
   */
  public synchronized SecureFileVersionSet getClosestFileVersion(Collection<FileId> fileIds, long timestamp,
      boolean includeDeleted) throws IOException {
    var fileVersionSet = new SecureFileVersionSet();
    if (fileIds != null && fileIds.size() > 0) {
      for (FileId fileId : fileIds) {
        var fileVersion = getClosestFileVersion(fileId, timestamp);
        if (shouldInclude(fileVersion, includeDeleted)) {
          fileVersionSet.add(fileVersion);
        } else if (finer()) {
          log.trace("Skipping deleted fileVersion=" + fileVersion);
        }
      }
    }
    return fileVersionSet;
  }

  /**
   * A null version is always excluded. A deleted version is included only when includeDeleted is
   * true.
   */
  private boolean shouldInclude(IFileVersion fileVersion, boolean includeDeleted) {
    if (fileVersion != null) {
      boolean deleted = fileVersion.getVersion().isDeleted();
      return (!deleted || includeDeleted);
    }
    return false;
  }

  /**
   * Search of all files in the file manifest for the hierarchy of versions closest to parameter @param timestamp.
   *
   * @param timestamp 0 uses the found file versions as they are
   */
  public synchronized SecureFileVersionSet searchForFileVersions(String searchRegex, boolean fileNameOnly, long timestamp,
      boolean includeDeleted, BackupCiphers ciphers, FileVersionSetBatch batch) throws IOException, CryptoException {
    var fileVersionSet = new SecureFileVersionSet();
    // Matches the regex against source paths, or against file names only when fileNameOnly is set,
    // using the given ciphers and batch.
    Collection<SecureFileVersion> fileVersions = getFileManifest().getFileVersionsBySourcePath(
        searchRegex, fileNameOnly, ciphers, batch);
    // With 0 the matched versions are used as returned by the search. Otherwise each match is
    // resolved again to its version closest to the timestamp.
    if (timestamp == 0) {
      for (var fileVersion : fileVersions) {
        if (shouldInclude(fileVersion, includeDeleted)) {
          fileVersionSet.add(fileVersion);
        }
      }
    } else {
      // Look up the version closest to the requested timestamp
      for (var fileVersion : fileVersions) {
        SecureFileVersion secureFileVersion = getClosestFileVersion(fileVersion.getFileId(), timestamp);
        if (shouldInclude(secureFileVersion, includeDeleted)) {
          fileVersionSet.add(secureFileVersion);
        }
      }
    }
    return fileVersionSet;
  }

  /**
   * Includes deleted files within contents if requested.
   *
   * @param timestamp Upper threshold of versions to retrieve.
   */
  public synchronized FileContents getFileContents(FileId fileId, long timestamp, boolean includeDeleted,
      FileContents.ProgressCallback progressCallback) throws IOException {
    boolean go = true;
    var contents = new FileContents(fileId, progressCallback);

    // Timestamp 0 starts from the latest version, because getClosestFileVersion treats 0 that way.
    var fileVersion = getClosestFileVersion(fileId, timestamp);
    if (shouldInclude(fileVersion, includeDeleted)) {
      go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
    } else {
      if (finer()) {
        log.trace("getFileContents(): Skipping deleted fileVersion=" + fileVersion);
      }
    }
    // Done is set only when the whole traversal finished. A stop requested by the callback or a
    // thread interrupt leaves the contents not done.
    if (go) {
      contents.setDone(true);
    }
    return contents;
  }

  /**
   * Includes deleted files within contents if requested.
   *
   * @return whether the process should continue or not.
   */
  private boolean addFileContents(FileContents contents, SecureFileVersion fileVersion, long timestamp,
      boolean includeDeleted) throws IOException {
    // Recursion goes one level per directory depth. Each call returns false as soon as the
    // contents callback asks to stop or the thread is interrupted, and every caller up the chain
    // returns false too.
    boolean go = true;
    var fileId = fileVersion.getFileId();

    // Recursively add file and children. If deleted version, get the most recent non-deleted version and add that.
    if (!fileVersion.getVersion().isDeleted()) {
      go = contents.addToContents(fileVersion);
    } else {
      // A deleted version is replaced by the history's closest non-deleted version to the deletion
      // timestamp. If there is none, nothing is added for this file, but its children are still
      // visited.
      VersionHistory vh = getFileManifest().getVersionHistory(fileId);
      Version lastNonDeletedVersion = (vh != null) ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null;
      if (lastNonDeletedVersion != null) {
        go = contents.addToContents(new SecureFileVersion(fileVersion.getBackupFile(), lastNonDeletedVersion));
      }
    }

    // Add children unless stopped or interrupted
    if (go && !Thread.currentThread().isInterrupted()) {
      // Children are resolved at the originally requested timestamp, not at the timestamp of any
      // substituted version.
      var children = getChildrenFileVersions(fileId, timestamp, includeDeleted);
      if (children.size() > 0) {
        for (Object element : children.getFileVersions()) {
          fileVersion = (SecureFileVersion) element;
          if (shouldInclude(fileVersion, includeDeleted)) {
            go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
            // Moves on to the next sibling only while the traversal is still going. Otherwise it
            // aborts the whole walk.
            if (go && !Thread.currentThread().isInterrupted()) {
              continue;
            }
            if (finer()) {
              log.trace("addFileContents(): interrupted");
            }
            return false;
          } else {
            if (finer()) {
              log.trace("addFileContents(): Skipping deleted fileVersion=" + fileVersion);
            }
          }
        }
      }
      return true;
    }
    if (finer()) {
      log.trace("addFileContents(): interrupted");
    }
    return false;
  }

  /**
   * @return null if the backup file is not found in the FMF.
   */
  private SecureFileVersion getFileVersion(FileId fileId, Version version) throws IOException {
    SecureFileVersion fileVersion = null;
    // Pairs the requested version with the backup file from the current FMF entry. Logs a warning
    // and returns null when there is no entry.
    var entry = getFileManifest().getSecureBackupFileVersion(fileId);
    if (entry != null) {
      fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
    } else {
      log.warn(msg("BackupFile not found for version - fileId=" + fileId + " " + version));
    }
    return fileVersion;
  }

  synchronized SecureBackupFile rollbackVersion(FileId fileId, long timestamp) throws IOException {
    var fm = getFileManifest();
    // Returns null when the FMF has no entry. Otherwise it returns the entry's backup file even if
    // the history lookup removed a bad entry.
    final FileManifest.FileManifestEntry entry = fm.getEntry(fileId);
    if (entry != null) {
      final SecureFileVersion svf = entry.getSecureFileVersion();
      try {
        FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
        // No VersionRemoved record is committed for a rollback
        removeVersion(svf.getBackupFile(), timestamp, fileHistory, false);
      } catch (FileManifest.FileManifestEntryRemovedException e) {
        log.warn("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId);
      }
      return svf.getBackupFile();
    }
    return null;
  }

  public synchronized void removeVersion(SecureBackupFile backupFile, long timestamp, FileHistory fileHistory,
      boolean commitTxRecord) throws IOException {
    // Looks up version data at exactly this timestamp. If nothing matches, it only logs a warning
    // and changes nothing.
    Version version = fileHistory.getVersionData(timestamp);
    if (version != null) {
      fileHistory.removeVersionData(timestamp);
      // This will also handle the case where the last version has been removed
      saveModifiedBackupFile(backupFile, fileHistory);
      if (commitTxRecord) {
        getTxLog().commitTransaction(new VersionRemoved(timestamp, backupFile.getFileId()));
      }
      if (finer()) {
        log.trace(msg("Done removing a version - backupFile=" + backupFile + ", timestamp=" + timestamp + ", "
            + fileHistory));
      }
    } else {
      log.warn(msg("Failed to find Version during removeVersion! timestamp=" + timestamp + ", backupFile="
          + backupFile + ", commitTxRecord=" + commitTxRecord + ", fileHistory=" + fileHistory));
    }
  }

  /**
   * Remove a collection of versions from the manifest and optionally commit a VersionRemoved record for each.
   *
   */
  public synchronized void removeVersions(SecureBackupFile backupFile, FileHistory fileHistory,
      Collection<VersionData> versionsToRemove, boolean reverseOrder, boolean commitTxRecords) throws IOException {
    // When true, versions are removed one at a time in the collection's iteration order. When
    // false, one bulk call removes them all.
    if (reverseOrder) {
      for (var versionData : versionsToRemove) {
        fileHistory.removeVersionData(versionData.getTimestamp());
      }
    } else {
      fileHistory.removeVersionDatas(versionsToRemove);
    }
    // This will also handle the case where the last version has been removed
    saveModifiedBackupFile(backupFile, fileHistory);

    // Commits one VersionRemoved per removed version, all for the same file id, after the manifest
    // has been updated.
    if (commitTxRecords) {
      TransactionLog txLog = getTxLog();
      FileId fileId = backupFile.getFileId();
      for (var versionData : versionsToRemove) {
        txLog.commitTransaction(new VersionRemoved(versionData.getTimestamp(), fileId));
      }
    }
    if (finer()) {
      log.trace(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed="
          + versionsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory));
    }
  }

  /**
   * Handle case where last version was removed.
   *
   */
  private void saveModifiedBackupFile(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException {
    // Versions remain, so the FMF entry is rewritten to the newest remaining version together with
    // the updated history. Otherwise the file is removed and the backed-up count drops by one.
    Version lastVersion = fileHistory.getLastVersionData();
    if (lastVersion != null) {
      // Last version still exists, just replace the LAST_VERSION version
      var svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
      getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf, fileHistory);
    } else {
      // Last version was removed so remove the backup file
      log.debug(msg("Last version was removed so removing backup file for " + backupFile));
      getFileManifest().removeSecureBackupFile(backupFile.getFileId());
      stats.adjustNumFilesBackedUp(-1);
    }
  }


  /**
   * Clear the TxLog and record a ManifestValidated in it.
   *
   * @param timestamp The timestamp to associate with this record.
   */
  public synchronized void manifestValidated(long timestamp) throws IOException {
    // Clears first, so after a successful commit the TL holds only this ManifestValidated record.
    getTxLog().clear();
    getTxLog().commitTransaction(new ManifestValidated(timestamp));
    if (finer()) {
      log.trace(msg("Manifest Validated!"));
    }
  }

  public synchronized void addMissingParents(List<Manifest.MissingParentItem> missingParents) throws IOException {
    var fmf = getFileManifest();
    for (var item : missingParents) {
      var svf = item.getSecureFileVersion();
      // Skips ids already present, so neither existing entries nor duplicates in the list are
      // overwritten. Only newly created entries raise the backed-up count.
      if (!fmf.contains(svf.getFileId())) {
        log.info(msg("Saving missing parent - " + svf));
        boolean newFile = fmf.saveSecureBackupFileVersionData(svf, item.getVersionData(), false);
        if (newFile) {
          stats.adjustNumFilesBackedUp(1);
        }
      }
    }
  }

  /**
   * Create missing parent items working from "child" up to root.
   *
   * Recursively calls itself to deal with situations of missing parents with more than one higher-level missing parent
   * in its path
   *
   * @param missingParents collection to receive the missing parents
   * @param child the child whose parents are built
   */
  public synchronized void buildMissingParentItems(List<Manifest.MissingParentItem> missingParents, BackupFile child,
      ICipherPair cipher) throws IOException, CryptoException {
    try {
      // A null result ends the walk, either because the child is a resource file or because its
      // parent is ROOT.
      MissingParentResult result = buildMissingParent(mgr.getBackupId(), child, cipher);
      if (result == null) {
        // Child is a resource file or its parent is ROOT
        return;
      }
      // Items are appended from the nearest parent upward, so the list runs from the child's
      // parent toward root.
      missingParents.add(result.getItem());
      // The synthesized parent becomes the next child. A null parent path sets that parent's
      // parent to ROOT, so the next call returns null and the recursion stops.
      if (result.getParentPath() != null) {
        // Recursively create the parents until the ROOT is reached
        buildMissingParentItems(missingParents, result.getBackupFile(), cipher);
      }
    } catch (RuntimeException e) {
      DebugException d = new DebugException("RuntimeException building missing parent for child=" + child
          + ", missingParents=" + missingParents + ", " + e, e);
      log.warn(d.getMessage(), d);
    }
  }

  /**
   *
   * @param backupId used for logging only
   * @return null if the missing parent cannot/should not be built.
   */
  private static MissingParentResult buildMissingParent(BackupId backupId, BackupFile child, ICipherPair cipher)
      throws ControlException, CryptoException {

    // Resource files never get a synthesized parent.
    if (FileStat.isResourceFile(child.getFileType())) {
      log.trace("buildMissingParent(): " + backupId + " Ignoring resource file. " + child.getFileId());
      return null;
    }
    if (child.getParentFileId().equals(FileId.ROOT_ID)) {
      log.trace("buildMissingParent(): " + backupId + " Ignoring file because missing parent is ROOT. "
          + child.getFileId());
      return null;
    }

    // Fall back to the legacy file id if that is the one matching the child's parent
    boolean legacy = false;
    // The parent directory path is derived from the child's source path, not from its stored
    // parent id.
    var path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));
    var fileId = FileId.getFileId(path);

    // If the computed id differs from the child's parent id, the legacy id is tried next. A legacy
    // match marks the branch as legacy, so the grandparent id is computed the legacy way too. With
    // no match at all, the child's own parent id is used as is.
    if (!fileId.equals(child.getParentFileId())) {
      var tmpFileId = FileId.getFileIdLegacy(path);
      if (tmpFileId.equals(child.getParentFileId())) {
        log.debug("buildMissingParent(): " + backupId + " legacy fileId matches child's parentFileId! Using tmpFileId="
            + tmpFileId + " instead of fileId=" + fileId);
        legacy = true;
        fileId = tmpFileId;
      } else {
        log.warn("buildMissingParent(): " + backupId + " fileId DOES NOT MATCH child's parentFileId! actual=" + fileId
            + ", child=" + child + ", USING child's parent file id!");
        fileId = child.getParentFileId();
      }
    }

    String tmp;
    String parentPath;
    FileId parentFileId;
    parentPath = null;
    // The grandparent path decides the synthesized entry's parent. A null path maps to ROOT.
    tmp = Path.getParentPath(path);
    if (tmp != null) {
      parentPath = Path.getSafePath(tmp);
    }
    if (parentPath == null) {
      // No parent path, so use the root id
      parentFileId = FileId.ROOT_ID;
    } else {
      if (legacy) {
        parentFileId = FileId.getFileIdLegacy(parentPath);
      } else {
        parentFileId = FileId.getFileId(parentPath);
      }
    }

    // The synthesized BackupFile and its single Version use this same fileType value.
    byte fileType = 1;
    var bf = new BackupFile(fileId, parentFileId, fileType, path);
    // With no file content available, the source checksum is the MD5 of the path string.
    var md5 = new MD5();
    md5.update(path);
    var srcChecksum = new MD5Value(md5.getValue());

    // Create a fake history that only contains a single version.
    var fh = new FileHistory(fileId);
    // The placeholder version is stamped with the current time and gets an empty block list, so it
    // references no data blocks.
    long now = System.currentTimeMillis();
    var version = new Version(now, now, 0L, srcChecksum, fileType);
    var versionData = fh.newVersionData(version, (short) 4, -1L, null, new long[0]);
    fh.addVersionData(versionData);
    var fv = new FileVersion(bf, version);
    // Wraps the plain file version with the caller's cipher pair before it is stored as a
    // missing-parent item.
    var svf = new SecureFileVersion(fv, cipher);
    return new MissingParentResult(new Manifest.MissingParentItem(svf, versionData), bf, parentPath, parentFileId);
  }

  /**
   * Appends this manifest's description, which includes the context, to every log message built
   * with it.
   */
  private String msg(String msg) {
    return msg + "; " + this;
  }

  /**
   * Guards trace calls so their message strings are only built when trace logging is enabled.
   */
  private static boolean finer() {
    return (log.isTraceEnabled());
  }

  public BackupId getBackupId() {
    return mgr.getBackupId();
  }

  @Override public String toString() {
    return "ClientManifest2[" + mgr + "]";
  }

  /**
   * Dumps the TL, then the FMF, then the BMF, all as of the same timestamp.
   */
  public void dump(long timestamp, boolean details, BackupCiphers ciphers) throws IOException {
    log.info("START dump. details=" + details + ", " + this);
    getTxLog().dumpTL(timestamp);
    getFileManifest().dumpFMF(timestamp, details, ciphers);
    getBlockManifest().dumpBMF(timestamp);
    log.info("DONE dump. details=" + details + ", " + this);
  }

  /**
   * Do a diagnosis of the state of the BMF/BlockRecords.
   *
   * See {@link BlockManifestDiagnostics} for details about what's generated and in what format.
   */
  public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, ThrottlerManager.ThrottlerInstance ti)
      throws IOException {
    // A backup target is diagnosed under its target id. A source is diagnosed under its source id.
    long guid = (mgr.isBackupTarget()) ? mgr.getTargetId() : mgr.getSourceId();
    var diagnostics = new BlockManifestDiagnostics(guid, getBlockManifest());
    diagnostics.setDumpToCSV(dumpToCSV);
    // On a target, the verifyChecksums argument is ignored.
    if (!mgr.isBackupTarget()) {
      // Checksums are only verified on the source
      diagnostics.setVerifyChecksums(verifyChecksums);
    }
    // Without a throttler instance, the diagnostics run with whatever their default throttling is.
    if (ti != null) {
      diagnostics.setThrottlerInstance(ti);
    }
    diagnostics.diagnose();
  }

  /**
   * Immutable result of one buildMissingParent step. The backupFile field is the synthesized
   * parent and is passed on as the child of the next step, while parentPath and parentFileId
   * describe that parent's own parent.
   */
  public final static class MissingParentResult {

    private final Manifest.MissingParentItem item;
    private final BackupFile backupFile;
    private final String parentPath;
    private final FileId parentFileId;

    public MissingParentResult(Manifest.MissingParentItem item, BackupFile backupFile, String parentPath,
        FileId parentFileId) {
      this.item = item;
      this.backupFile = backupFile;
      this.parentPath = parentPath;
      this.parentFileId = parentFileId;
    }

    public Manifest.MissingParentItem getItem() {
      return item;
    }

    public BackupFile getBackupFile() {
      return backupFile;
    }

    public String getParentPath() {
      return parentPath;
    }

    public FileId getParentFileId() {
      return parentFileId;
    }
  }
}
