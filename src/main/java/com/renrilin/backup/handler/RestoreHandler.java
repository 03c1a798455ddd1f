/*
 * Restores one backed-up file version, either locally by decrypting its blocks into an output file
 * or remotely by sending a start message and then each block as a message. For a local restore,
 * initRestoreFile runs first: it works out the output path, builds the restore tool and the
 * strategy chosen by the backup rule, decodes the metadata block, creates directories and special
 * files, and detects hard links. restoreBackupData is then called once per block and counts blocks
 * until the restored count equals the expected count, when finishRestore applies last-modified
 * time, handler metadata and ownership. The counters, the metadata item and the hard-link flag
 * live on the instance. The shared env keeps the inode map of restored files and the deferred
 * metadata across handlers. Missing blocks, removed manifest entries and, for local restores,
 * crypto errors give a failed RestoreResult instead of an exception.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Each instance serves one SecureFileVersion. initRestoreFile resets the expected block count but
 * not the restored counters, so the equality check in restoreBackupData is only meaningful on a
 * fresh instance.
 */
public final class RestoreHandler {
  private static final Logger log = LoggerFactory.getLogger(RestoreHandler.class);

  /**
   * Hour, minute and second are separated by dashes, so the prefix added by injectTimestamp
   * contains no colons.
   */
  private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

  /**
   * Threshold in bytes written since the last progress log, not in blocks. With 400,000-byte
   * blocks, a progress line is logged after the third block (1,200,000 bytes), and then the count
   * restarts at zero.
   */
  private static final long PROGRESS_COUNT = 1000000;  // Message every 1M

  private final RestoreEnv env;
  private final Control control;
  private final RestoreJob restoreJob;
  private final SecureFileVersion secureFileVersion;

  private RestoreTool restoreTool;
  private RestoreBlockChecksumHandler blockChecksumHandler;

  private RestoreStrategy restoreStrategy;
  private MetadataItem metadata;

  /**
   * Read from config in initRestoreFile and passed as both the backup-checksum and the
   * source-checksum flag of blockChecksumHandler.
   */
  private boolean checksumRestoreBlocks;

  private final Stopwatch stopwatch = new Stopwatch();

  private int numBlocksToRestore;  // Total number of blocks to restore
  private int numBlocksRestored;   // Number of blocks restored so far
  private long bytesRestored;     // Total number of bytes restored

  /**
   * Bytes written since the last progress log line; reset to 0 each time that line is logged.
   */
  private long progressCount;

  /**
   * Once set, restoreBackupData writes no more data, finishRestore returns without applying
   * metadata, and executeRemoteRestore stops sending blocks.
   */
  private boolean restoreHardlinked;

  /**
   * Any exception from control.check propagates out of the constructor, so no handler is built
   * when the check fails.
   */
  public RestoreHandler(RestoreEnv env, Control control, RestoreJob restoreJob, SecureFileVersion secureFileVersion)
  throws IOException {
    this.env = env;
    this.control = control;
    this.restoreJob = restoreJob;
    this.secureFileVersion = secureFileVersion;

    control.check();
  }

  public SecureFileVersion getSecureFileVersion() {
    return secureFileVersion;
  }

  /**
   * restoreStrategy is null until initRestoreFile assigns it, so this is a no-op when a restore
   * ends before that point. Both execute methods call it in their finally blocks.
   */
  public void close() {
    if (restoreStrategy != null) {
      restoreStrategy.close();
    }
  }

  /**
   * Must run before restoreBackupData: it sets the expected block count, creates restoreTool and
   * restoreStrategy, and builds the metadata item that finishRestore reads. With
   * numBlocksToRestore of 0, the next restoreBackupData call, even with null data, finishes the
   * file.
   */
  public void initRestoreFile(FileVersion fileVersion, int numBlocksToRestore, RestoreMetadata restoreMetadata, IBackupRule rule)
  throws IOException {
    this.numBlocksToRestore = numBlocksToRestore;

    BackupConfig config = env.getBackupEntity().getBackupManager().getConfig();
    checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue();

    // Fresh per file, so checksum failures are logged with this handler's msg context.
    blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);

    // The id combines the entity id pair and file id and is passed to the restore tool factory.
    String id = env.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId();
    restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool(id, env.getBlockRestoreTool(),
        restoreJob.getBackupCiphers(), env.getBackupEntity().getBackupId());

    String restorePath = restoreJob.getRestorePath();
    String outputPath = null;
    // No restore path means restoring to the original location, so the backed-up source path is
    // used unchanged.
    if (restorePath == null) {
      outputPath = fileVersion.getBackupFile().getSourcePath();
    } else {
      String relativePath = getRelativePath(fileVersion, restoreJob);
      // Example: restorePath "/tmp/r" and relative path "docs/a.txt" give "/tmp/r/docs/a.txt".
      outputPath = restorePath + "/" + relativePath;
      if (log.isTraceEnabled()) {
        log.trace("restoreOutputPath:: outputPath={}, restorePath={}, relativePath={}", outputPath, restorePath, relativePath);
      }
    }

    // Inject timestamp for all versions restore, but not for directories
    if (restoreJob.isAllVersions() && fileVersion.isFile()) {
      // Lets several versions of the same file sit side by side. The formatted time plus "." is
      // added through FileUtility.prepend.
      outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
    }

    // Handle NTFS Alternate Data Streams (ADS) names
    if ((SystemProperties.isOs(Os.Windows)) &&
        env.getBackupEntity().getBackupManager().getSelf().getGuid() != restoreJob.getSourceId()) {
      // Get the first colon index, if it exists
      int firstColonInd = outputPath.indexOf(':');
      // The first colon, such as a drive letter's, is kept and any later ones become underscores.
      // For example "C:\a\f.txt:s:$DATA" becomes "C:\a\f.txt_s_$DATA", while "C:\a\f.txt" with one
      // colon is unchanged.
      if (firstColonInd > -1) {
        // If this is an alternate data stream, then there is another colon.
        if (outputPath.indexOf(':', firstColonInd + 1) > -1) {
          // Change all subsequent colons.
          outputPath = outputPath.substring(0, firstColonInd + 1) +
              outputPath.substring(firstColonInd + 1).replace(':', '_');
        }
      }
    }
    // Needed below to create FIFOs, devices and hard links from the decoded metadata.
    IMetadataHandler handler = MetadataServices.getInstance().getHandler();

    // May move the file up to the earliest existing ancestor under the restore path, and may swap
    // in a safe output file for named streams or resource forks.
    File outputFile = getRestoreOutputFile(fileVersion, outputPath, restoreJob);

    // setRestoreMetadata must come after the strategy is assigned, because getMetadataItem reads
    // the output file and the file type from restoreStrategy.
    restoreStrategy = rule.getRestoreStrategy(control, restoreTool, fileVersion, outputFile, restoreJob);
    restoreStrategy.init();
    setRestoreMetadata(restoreMetadata);

    // Directories get no data; their metadata is applied later in finishRestore.
    if (fileVersion.isDirectory()) {
      outputFile.mkdir();
    } else if (fileVersion.isSpecialFile()) {
      // Stays false when there is no metadata or the type is neither a FIFO nor a device, so an
      // empty placeholder file is created instead.
      boolean created = false;
      byte fileType = fileVersion.getVersion().getFileType();
      if (metadata != null) {
        if (FileStat.isFIFO(fileType)) {
          created = handler.createFIFO(metadata);
        } else if (FileStat.isDevice(fileType)) {
          created = handler.createDevice(metadata);
        }
      }
      if (!created) {
        // Bad metadata; but must restore at least an empty file
        outputFile.createNewFile();
      }
    }

    // Link to an already restored file with the same inode, if there is one
    if (metadata != null && fileVersion.isFile()) {
      // Only files reporting more than one link and a positive inode take part.
      // addRestoreHardlinkFile returns an earlier output for the same inode, or null for the first
      // one seen.
      AMetadata aMetadata = metadata.getMetadata();
      if (aMetadata != null && aMetadata.getHardLinkCount() > 1 && aMetadata.getInode() > 0) {
        // Hard link file -- see if a file with the same inode was already restored.
        File existing = env.addRestoreHardlinkFile(aMetadata.getInode(), outputFile);
        if (existing != null) {
          log.info("FOUND EXISTING HARDLINK FILE " + existing + " for " + outputFile);
          // There is an existing file that was restored with the same inode -- create a hard link
          boolean hardlinkCreated = handler.createHardlink(metadata, existing);
          // setRestoreHardlinked zeroes the expected block count, so the first restoreBackupData
          // call finishes without writing the linked file's data.
          if (hardlinkCreated) {
            env.addRestoreLinked(outputFile);
            setRestoreHardlinked();
          }
        }
      }
    } else if (fileVersion.isResourceFile() && outputFile instanceof ResourceFile) {
      // A resource part is skipped when its actual data file was itself restored as a link.
      ResourceFile resourceFile = (ResourceFile) outputFile;
      File actual = resourceFile.getActualFile();
      if (env.isRestoreLinked(actual)) {
        setRestoreHardlinked();
      }
    }
  }

  /**
   * Three cases. When top-level paths are duplicated or full paths are requested, the whole source
   * path is made non-absolute. When a top-level path contains this file, that top-level prefix is
   * swapped for its own name, so the tree is rooted at the selected item's name. Otherwise only
   * the file's own name is used.
   */
  private final String getRelativePath(FileVersion fileVersion, RestoreJob job) throws IOException {
    boolean duplicates = job.hasDuplicateTopLevelPaths();

    if (!duplicates && !job.isRestoreFullPath()) {
      Collection<Path> paths = job.getAllTopLevelPaths();
      for (Path otherPath : paths) {
        Path thisPath = fileVersion.getPath();
        // Equality breaks out of the loop, so a selected top-level item falls through to the
        // plain-name return below.
        if (otherPath.equals(thisPath)) {
          // Same file
          break;
        } else if (otherPath.contains(thisPath)) {
          String otherComparePath = otherPath.getComparePath();
          // A directory name gets a trailing "/" so the remainder of the source path stays under
          // it.
          String otherName = getRelativeRestoreName(otherPath.getName()) + (otherPath.isDirectory() ? "/" : "");
          // quote makes the search literal, and Matcher.quoteReplacement stops "$" and "\" in the
          // name being read as group references. Only the first occurrence is replaced.
          String result = fileVersion.getBackupFile().getSourcePath().replaceFirst(quote(otherComparePath), Matcher.quoteReplacement(escape(otherName)));
          if (log.isTraceEnabled()) {
            log.trace("restoreOutputPath:: result={}, sourcePath={}, otherComparePath={}, otherName={}", result, fileVersion.getBackupFile().getSourcePath(), otherComparePath, otherName);
          }
          return result;
        }
      }

      // Not contained, just return the relative name.
      String relativeRestorePath = getRelativeRestoreName(fileVersion.getPath().getName());
      if (log.isTraceEnabled()) {
        log.trace("restoreOutputPath:: relativeRestorePath={}, pathName={}", relativeRestorePath, fileVersion.getPath().getName());
      }
      return relativeRestorePath;
    } else {
      // Example: a source path "/home/u/a.txt" becomes a relative path under the restore root
      // rather than an absolute one.
      String relativeRestorePath = FileUtility.nonAbsolute(fileVersion.getBackupFile().getSourcePath());
      if (log.isTraceEnabled()) {
        log.trace("restoreOutputPath:: duplicates={}, restoreFullPath={}, sourcePath={}, relativeRestorePath={}", duplicates, job.isRestoreFullPath(), fileVersion.getBackupFile().getSourcePath(), relativeRestorePath);
      }
      return relativeRestorePath;
    }
  }

  /**
   * Wraps the text in \Q...\E so regex characters common in paths, such as "." or "(", match
   * literally.
   */
  private static String quote(String str) {
    return "\\Q" + str + "\\E";
  }

  /**
   * Doubles each backslash; for example "a\b" becomes "a\\b".
   */
  private static String escape(String str) {
    return str.replace("\\", "\\\\");
  }

  /**
   * Windows root names such as a drive root are made non-absolute; any other name is returned as
   * is.
   */
  private static final String getRelativeRestoreName(String name) {
    return FileUtility.isWindowsRoot(name) ? FileUtility.nonAbsolute(name) : name;
  }

  /**
   * Null before initRestoreFile has created the strategy.
   */
  public File getRestoreOutputFile() {
    return restoreStrategy != null ? restoreStrategy.getOutputFile() : null;
  }

  /**
   * Decrypts the version with the job's ciphers, looks up its history, block list and metadata
   * block, then feeds blocks to restoreBackupData until one returns a result. The result stays
   * null if the last block does not bring the restored count to the expected count. Exceptions
   * other than the three caught below propagate after close runs.
   */
  public RestoreResult executeLocalRestore() throws QueueNotRunning, Exception {
    if (finer()) log.trace(msg("Local restoring: " + secureFileVersion));

    long start = System.currentTimeMillis();
    RestoreResult result = null;
    try {
      FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
      BackupFile backupFile = fileVersion.getBackupFile();

      // The version data is looked up by timestamp. A missing entry throws a plain Exception,
      // which none of the catches below handle.
      FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(backupFile.getFileId());
      VersionData versionData = fileHistory.getVersionData(fileVersion.getTimestamp());
      if (versionData == null) {
        throw new Exception("Missing version data during restore! - " + this);
      }
      // The rule recorded with this version decides which restore strategy initRestoreFile uses.
      IBackupRule rule = BackupRuleFactory.getRuleById(versionData.getHandlerId());

      long[] blockList = fileHistory.getBlockList(fileVersion.getTimestamp());
      // A missing block list is treated as a per-file problem: a failed result is returned and the
      // job goes on.
      if (blockList == null) {
        log.warn(msg("BAD block list, skipping local restore for file!"));

        // File block list not found - log warning and continue;
        result = new RestoreResult(false, backupFile.getSourcePath()).setProblemUnknown();
        return result;
      }

      // The metadata block is fetched before initRestoreFile, which decodes it and may use it to
      // create special files or hard links.
      RestoreMetadata rm = getRestoreMetadata(fileHistory);
      initRestoreFile(fileVersion, blockList.length, rm, rule);

      if (blockList.length > 0) {
        for (int i = 0; i < blockList.length; ++i) {
          long blockNumber = blockList[i];
          // Checked before every block so a stop request takes effect between blocks.
          control.check();

          BackupData backupData = env.getManifest().getBackupData(blockNumber);
          if (backupData == null || backupData.isRemoved()) {
            throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
          }

          // A non-null result means either the file finished or a block failed; either way the
          // loop ends. Tracking still runs for that last block.
          result = restoreBackupData(backupData);
          env.getRestoreQueue().trackRestoreData(backupData);
          if (result != null) {
            break;
          }
        }
      } else {
        if (finer()) {
          log.trace(env.getBackupEntity().getIdPair() + ": No blocks.  Finish restore for " + backupFile.getSourcePath());
        }
        // With no blocks, the 0 == 0 count check in restoreBackupData finishes the file directly.
        result = restoreBackupData(null);  // Indicates the restore is finished
      }
    } catch (BlockNotFoundException e) {
      log.warn(msg("BlockNotFoundException while local restoring. Skipping! e=" + e));

      // The output path may not be known yet, so the failure is labelled with the hex file id.
      result = new RestoreResult(false, secureFileVersion.getFileId().asHex())
          .setProblemUnknown();

    } catch (FileManifest.FileManifestEntryRemovedException e) {
      // Not really an issue; just go on to the next file
      DebugException d = new DebugException("FileManifestEntryRemovedException while local restoring. Skipping! " + e, e);
      log.warn(d.getMessage(), d);

      result = new RestoreResult(false, secureFileVersion.getFileId().asHex())
          .setProblemUnknown();

    } catch (CryptoException e) {
      DebugException d = new DebugException("CryptoException while local restoring. Skipping! " + e, e);
      log.warn(d.getMessage(), d);

      result = new RestoreResult(false, secureFileVersion.getFileId().asHex())
          .setProblemUnknown();

    } finally {
      close();
    }

    if (finer()) {
      // FINER message
      log.trace(msg("Done executing local restore. " + secureFileVersion.getVersion().getSourceLength() +
          " bytes, time(ms): " + (System.currentTimeMillis() - start) +
          ", result=" + result));
    }
    return result;
  }

  /**
   * metadata is never null here, because setRestoreMetadata always builds an item even when
   * decoding fails. For a hard-linked file, the strategy is not finished and no metadata is
   * applied: the link shares the inode whose metadata was already set.
   */
  private final RestoreResult finishRestore(RestoreStrategy strategy) {
    RestoreResult result = new RestoreResult(metadata.getOutputFile().getAbsolutePath());
    if (isRestoreHardlinked()) {
      return result;
    }

    // The strategy finishes before metadata is applied, since writing after setLastModified would
    // change the time again.
    strategy.finishRestore(result, metadata);

    applyMetadata(metadata);

    // Apply deferred metadata, if requested
    if (metadata.isDeferred()) {
      // The env returns the items to apply now, possibly including earlier deferred ones. Each is
      // applied in the order returned.
      List<MetadataItem> toApply = env.addDeferredRestoreMetadata(metadata);
      if (toApply != null && toApply.size() > 0) {
        for (MetadataItem prevItem : toApply) {
          applyMetadata(prevItem);
        }
      }

    }
    return result;
  }

  /**
   * For resource files, the last-modified time comes from the actual file on disk instead of the
   * source value. The AMetadata may be null, in which case applyMetadata only sets time and
   * ownership.
   */
  private MetadataItem getMetadataItem(long sourceLastModifed, AMetadata metadata) {
    File outputFile = restoreStrategy.getOutputFile();
    byte fileType = restoreStrategy.getFileVersion().getVersion().getFileType();
    long lastMod;
    if (outputFile instanceof ResourceFile) {
      File actual = ((ResourceFile) outputFile).getActualFile();
      lastMod = actual.lastModified();
    } else {
      lastMod = sourceLastModifed;
    }
    boolean originalLocation = restoreJob.isOriginalLocation();
    MetadataItem item = new MetadataItem(outputFile, fileType, lastMod, metadata, originalLocation);

    return item;
  }

  private void applyMetadata(MetadataItem item) {
    applyMetadata(restoreJob, item);
  }

  /**
   * Applies metadata in a fixed order: last-modified time, then handler metadata, then ownership,
   * then the AppleDouble merge. Handler exceptions are logged, not thrown.
   */
  public static void applyMetadata(RestoreJob restoreJob, MetadataItem item) {
    boolean deferred = false;
    boolean applied = true;
    byte fileType = item.getFileType();
    File lastModFile = null;
    long lastModified = item.getLastModified();
    // Set last modification first on just the file data
    if (FileStat.isSymlink(fileType) || FileStat.isResourceFile(fileType)) {
      if (FileStat.isResourceFile(fileType)) {
        // This could be mac resource data forks
        File out = item.getOutputFile();
        if (out instanceof ResourceFile) {
          lastModFile = ((ResourceFile) out).getActualFile();
        }
      }

    } else {
      lastModFile = item.getOutputFile();
    }

    if (lastModFile != null) {
      // A zero or negative time is skipped. A failed set is only warned about for non-directories.
      if (lastModified > 0) {
        boolean modified = lastModFile.setLastModified(lastModified);
        if (!modified && !FileStat.isDirectory(fileType)) {
          log.warn("Failed to restore last mod for " + lastModFile + ", lastModified=" + new Date(lastModified));
        }
      }
    }

    IMetadataHandler handler = MetadataServices.getInstance().getHandler();

    // Set the rest of the metadata, if there is any
    setMetadata:
    if (item.getMetadata() != null) {
      try {
        // When restoring elsewhere, a directory that is the restore root itself keeps its own
        // metadata.
        if (FileStat.isDirectory(fileType) && !restoreJob.isOriginalLocation()) {
          File outputFile = item.getOutputFile();
          String restorePath = restoreJob.getRestorePath();
          int compare = FileUtility.compareSafePaths(outputFile.getPath(), restorePath);
          if (compare == 0) {
            log.debug("Skip applying metadata for restore path file " + restorePath);
            break setMetadata;
          }
        }
        if (SystemProperties.isOs(Os.Windows) && handler instanceof WindowsMetadataHandler) {
          // Use the original permissions when restoring with OS uids.
          ((WindowsMetadataHandler) handler).setUseOriginalPermissions(restoreJob.isUseOsUids());
        }
        handler.applyMetadata(item);
        // If applyMetadata throws, these keep their defaults (not deferred, applied), so ownership
        // then changes only when OS uids are requested.
        deferred = item.isDeferred();
        applied = item.isApplied();
      } catch (Exception e) {
        String msg = "Failed to apply metadata. " + item + ", " + restoreJob + ", " + e;
        log.warn(msg, new DebugException(msg, e));
      }
    }

    // Deferred items skip ownership and the AppleDouble merge here; those run when the item comes
    // back through the deferred list.
    if (!deferred) {
      // The job's uid and gid are set when the handler did not apply metadata, or when the job
      // asks for OS uids.
      if (!applied || restoreJob.isUseOsUids()) {
        changeOwnership(item.getOutputFile(), item.getFileType(), restoreJob.getOsUid(), restoreJob.getOsGid());
      }

      // Runs only for resource files of type 3 on systems other than Mac.
      if (FileStat.isResourceFile(fileType) && !SystemProperties.isOs(Os.Macintosh) && fileType == 3) {
        // The data resource files need to be appended to the double file.
        File outputFile = item.getOutputFile();
        File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);

        if (dataFile != null) {
          try {
            // The resource data goes into the AppleDouble file, the separate safe output file is
            // deleted, and ownership is set on the new file. Any Throwable here is logged only.
            File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
            outputFile.delete();
            outputFile = dotFile;
            // Since there is a new file (whose ownership defaults to the user running the client)
            // the ownership must be changed.
            changeOwnership(outputFile, fileType, restoreJob.getOsUid(), restoreJob.getOsGid());
          } catch (Throwable e) {
            DebugException d = new DebugException("Exception appending resource data to the AppleDouble file for " +
                outputFile + ", " + e, e);
            log.warn(d.getMessage(), d);
          }
        }
      }
    }
  }

  /**
   * Does nothing on Windows, for file type 3, or when osUid is negative. A gid of -1 falls back to
   * the uid; for example uid 501 with gid -1 gives lchown 501/501. lchown changes a symlink
   * itself, not its target.
   */
  private static void changeOwnership(File outputFile, byte fileType, long osUid, long osGid) {
    if (!SystemProperties.isOs(Os.Windows) && fileType != 3 && osUid > -1) {
      if (osGid == -1) {
        osGid = osUid;
      }

      if (finer()) {
        log.trace("Changing owner/group to: " + osUid + "/" + osGid + " for " + outputFile);
      }
      PosixFileCommands.lchown(outputFile, osUid, osGid);
    }
  }

  /**
   * Nothing is written locally. It sends a FileRestoreStartedMessage carrying the handler id,
   * block count and metadata, then one RestoreBackupDataMessage per block. CryptoException and
   * other exceptions propagate after close runs.
   */
  public RestoreResult executeRemoteRestore() throws QueueNotRunning, Exception {
    if (finer()) log.trace(msg("Remote restoring: " + secureFileVersion));

    long start = System.currentTimeMillis();
    // The result is created up front with the hex file id and marked as a problem only in the
    // failure paths below.
    RestoreResult result = new RestoreResult(secureFileVersion.getFileId().asHex());
    try {
      FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(secureFileVersion.getFileId());
      VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
      if (versionData == null) {
        throw new Exception("Missing version data during restore! - " + this);
      }

      long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
      if (blockList == null) {
        log.warn(msg("BAD block list, skipping remote restore for file!"));

        // File block list not found - log warning and continue;
        result.setProblemUnknown();
        return result;
      }

      RestoreMetadata rm = getRestoreMetadata(fileHistory);
      env.getBackupEntity().sendMessage(
          new FileRestoreStartedMessage(secureFileVersion, versionData.getHandlerId(), blockList.length,
              rm));

      // Directories send no blocks. The public setRestoreHardlinked can stop the loop between
      // blocks.
      if (!secureFileVersion.isDirectory() && blockList.length > 0) {
        for (int i = 0; i < blockList.length; ++i) {
          long blockNumber = blockList[i];
          control.check();

          if (isRestoreHardlinked()) {
            log.info(msg("Restore hardlinked indicated, stop sending data."));
            break;
          }

          BackupData backupData = env.getManifest().getBackupData(blockNumber);
          if (backupData == null || backupData.isRemoved()) {
            throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
          }

          // Each block is sent before it is tracked, one message per block, in block-list order.
          env.getBackupEntity().sendMessage(new RestoreBackupDataMessage(backupData));
          env.getRestoreQueue().trackRestoreData(backupData);
        }
      }
    } catch (BlockNotFoundException e) {
      log.warn(msg("BlockNotFoundException while remote restoring. Skipping! " + e));

      result.setProblemUnknown();

    } catch (FileManifest.FileManifestEntryRemovedException e) {
      // Not really an issue; just go on to the next file
      DebugException d = new DebugException("FileManifestEntryRemovedException while remote restoring. Skipping! " + e, e);
      log.warn(d.getMessage(), d);

      result.setProblemUnknown();

    } finally {
      close();
    }

    if (finer()) {
      // FINER message
      log.trace(msg("Done executing remote restore. " + secureFileVersion.getVersion().getSourceLength() +
          " bytes, time(ms): " + (System.currentTimeMillis() - start) +
          ", result=" + result));
    }
    return result;
  }

  /**
   * Decrypts the metadata block through restoreTool, checking only the source checksum. Fields not
   * known here are passed as -1 or null. On null output or any exception, the metadata item is
   * still built, with null AMetadata.
   */
  private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
    AMetadata aMetadata = null;
    if (restoreMetadata != null) {
      try {
        long blockNumber = restoreMetadata.getBlockNumber();
        byte type = restoreMetadata.getBlockType();
        MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
        ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());

        BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type, null, metadata);
        metadata = restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(bd), new RestoreBlockChecksumHandler(false, true), false);
        if (metadata != null) {
          aMetadata = MetadataServices.getInstance().buildMetadata(metadata);
        }
      } catch (Exception e) {
        log.warn(msg("Exception building restore metadata! " + e));
      }
    }

    // The item uses the source last-modified time, unless getMetadataItem substitutes the resource
    // file's actual time.
    this.metadata = getMetadataItem(secureFileVersion.getVersion().getSourceLastModified(), aMetadata);
  }

  /**
   * Writes one decrypted block through the strategy's channel, or with null data only checks
   * whether the file is complete. Returns null while blocks remain, the finish result once the
   * count is reached, or a failed result on any exception.
   */
  public RestoreResult restoreBackupData(BackupData backupData) {
    RestoreResult result = null;

    RestoreStrategy strategy = restoreStrategy;
    try {
      if (backupData != null && !isRestoreHardlinked()) {
        // Without a file channel, the block is neither written nor counted, so the file finishes
        // only if the expected count already matches.
        if (strategy.getFileChannel() != null) {
          ByteBuffer restoredData = restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockChecksumHandler, true);
          FileChannel channel = strategy.getFileChannel();
          int bytesWritten;
          int len = 0;
          // FileChannel.write may write only part of the buffer, so it repeats until the buffer is
          // drained. It stops on a zero-byte write instead of looping without progress.
          do {
            bytesWritten = channel.write(restoredData);
            len += bytesWritten;
          } while (restoredData.hasRemaining() && bytesWritten > 0);

          numBlocksRestored++;
          bytesRestored += len;
          progressCount += len;
        }
      }

      // Example: with 3 blocks expected, the third successful write makes the counts equal and
      // triggers finishRestore exactly once.
      boolean done = (numBlocksToRestore == numBlocksRestored);

      if (done) {
        result = finishRestore(strategy);
        log.debug(env.getBackupEntity().getRemoteId() + ": Restored " + strategy.getOutputFile() + ", " + bytesRestored + " bytes, time(ms)=" +
            stopwatch.stop());
      } else {
        if (progressCount >= PROGRESS_COUNT) {
          log.debug(env.getBackupEntity().getRemoteId() + " .." + bytesRestored + " bytes restored, " +
              numBlocksRestored + "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());
          progressCount = 0;
        }
      }
    } catch (Exception e) {
      // an exception while restoring. Signal the failure, and just continue.
      log.info(msg("Exception restoring! backupData=" + backupData + ", " + e), e);

      // The counters are left as they were before the failing block.
      result = new RestoreResult(false, strategy.getOutputFile().getAbsolutePath());
    }
    return result;
  }

  /**
   * With a restore path, and no duplicates or full-path option, the file is moved up to the
   * earliest existing ancestor below the restore root. Example: restorePath "/r", output
   * "/r/a/b/f.txt", where "/r/a" exists but "/r/a/b" does not, gives "/r/a/f.txt". If "/r/a" is
   * also missing, the result is "/r/f.txt".
   */
  private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath, RestoreJob job) throws IOException {
    String restorePath = job.getRestorePath();
    boolean duplicates = job.hasDuplicateTopLevelPaths();
    // Construct the output file from the file version and the output path
    File file = fileVersion.getFile(outputPath);
    if (restorePath != null && !duplicates && !job.isRestoreFullPath()) {
      // In case intermediate dirs don't exist, find the earliest existing dir for injection.
      File restoreFile = new File(restorePath);
      File parentFile = file.getParentFile();
      // Each step rebuilds the file beside the next ancestor up. The loop stops at the restore
      // root, at an existing directory, or at the top of the path.
      while (parentFile != null && !parentFile.equals(restoreFile) && !parentFile.exists()) {
        parentFile = parentFile.getParentFile();
        if (parentFile != null) {
          file = fileVersion.getFile(parentFile.getAbsolutePath() + "/" + file.getName());
        }
      }
    }

    // Ensure file path.
    FileUtility.ensurePath(file, true);

    // Windows named streams are redirected to a safe output file off Windows, and Mac resource
    // forks off Mac.
    if (file instanceof ResourceFile) {
      if (file instanceof NamedStreamFile) {
        if (!SystemProperties.isOs(Os.Windows)) {
          file = ((NamedStreamFile) file).getSafeOutputFile();
          log.debug("Changed path for Windows named stream - new path: " + file);
        }
      } else if (file instanceof ResourceForkFile) {
        if (!SystemProperties.isOs(Os.Macintosh)) {
          file = ((ResourceForkFile) file).getSafeOutputFile();
          log.debug("Changed path for Mac resource file to - new path: " + file);
        }
      }
    }

    return file;
  }

  /**
   * Zeroing the expected count makes the next restoreBackupData call count as done on a fresh
   * handler.
   */
  public void setRestoreHardlinked() {
    this.restoreHardlinked = true;
    this.numBlocksToRestore = 0;
  }

  public boolean isRestoreHardlinked() {
    return restoreHardlinked;
  }

  /**
   * Returns null when there is no version data, the metadata block number is -1, or the block is
   * missing or removed. Only the last case logs a warning.
   */
  private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
    RestoreMetadata rm = null;
    VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
    if (versionData != null) {
      long metadataBlockNum = versionData.getMetadataBlockNumber();
      if (metadataBlockNum != -1) {
        BackupData data = env.getManifest().getBackupData(metadataBlockNum);
        if (data != null && !data.isRemoved()) {
          // Takes the whole backing array of the block's data buffer.
          rm = new RestoreMetadata(data.getBlockNumber(), data.getDataBuffer().array(), data.getSourceStrongChecksum(),
              data.getType());
        } else {
          log.warn(msg("Block not found for metadata - metadataBlockNum=" + metadataBlockNum));
        }
      }
    }
    return rm;
  }

  /**
   * The timestamp is formatted with TIME_FORMAT and joined with "." before being passed to
   * FileUtility.prepend.
   */
  private final String injectTimestamp(File path, long timestamp) {
    return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
  }

  /**
   * Gates building costly trace messages on the trace level.
   */
  private static final boolean finer() {
    return log.isTraceEnabled();
  }

  /**
   * Appends toString, so log lines carry the entity id pair, file id and current counters.
   */
  private final String msg(String msg) {
    return msg + "; " + this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    sb.append(env.getBackupEntity().getIdPair());

    sb.append(": fileId=").append(secureFileVersion.getFileId());

    sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
    sb.append(", numBlocksTransferred=").append(numBlocksRestored);
    sb.append(", bytesRestored=").append(bytesRestored);
    sb.append(", progressCount=").append(progressCount);

    sb.append(", ").append(stopwatch);
    sb.append(", ").append(env.getBackupEntity());

    sb.append("]");

    return sb.toString();
  }

  /**
   * A subclass of IOException. Both execute methods catch it separately and turn it into a failed
   * result instead of aborting the job.
   */
  public static class BlockNotFoundException extends IOException {
    private static final long serialVersionUID = -2158910402584894975L;

    public BlockNotFoundException(String s) {
      super(s);
    }
  }

  /**
   * The two callbacks only log the failing block and checksum. The validation flags come from
   * whoever builds the handler: the config flag for data blocks, and source-only for the metadata
   * block.
   */
  private final class RestoreBlockChecksumHandler extends RestoreBlockHandler {
    public RestoreBlockChecksumHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
      super(validateBackupChecksum, validateSourceChecksum);
    }

    @Override
    public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) {
      log.warn(msg("Restore: Restore block failed backup MD5 checksum! backupData=" + backupData +
          ", backupChecksum=" + checksum));
    }

    @Override
    public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) {
      log.warn(msg("Restore: Restore block failed source MD5 checksum! backupData=" + backupData +
          ", sourceChecksum=" + checksum));
    }
  }
}
