package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.util.HashStrategyAwareFileUtil;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.SharedMemoryBuffer;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The code to save (back up) a file. Be very, very careful when changing this class. It is used for all backups.
 */
public final class BackupHandler implements IDeltaBlockStreamHandler {

  private static final Logger log = LoggerFactory.getLogger(BackupHandler.class);

  /**
   * Static class to handle the return value of executeSave() method
   */
  public static final class SaveResult {
    public final VersionData versionData;
    public final DeltaBlockStats deltaStats;

    public SaveResult(VersionData versionData, DeltaBlockStats deltaStats) {
      this.versionData = versionData;
      this.deltaStats = deltaStats;
    }
  }

  private final BackupEnv env;

  private final Long backupSetId;

  private final Control control;

  private final SecureFileVersion secureFileVersion;

  private final IBackupRule rule;

  private final Stopwatch stopwatch = new Stopwatch();

  private final boolean hostedCloud;

  private final boolean compressionEnabled;

  private final boolean encryptionEnabled;

  private final BackupCiphers.CipherCode cipherCode;

  private DeltaBlockOutputStream deltaBlockStream;

  public BackupHandler(BackupEnv env, Long backupSetId, Control control, SecureFileVersion secureFileVersion, IBackupRule rule) throws IOException {
    this.env = env;
    this.backupSetId = backupSetId;
    this.control = control;
    this.secureFileVersion = secureFileVersion;
    this.rule = rule;

    this.control.check();

    hostedCloud = env.getBackupTarget().isHostedCloud();
    final BackupManager bm = env.getBackupTarget().getBackupManager();
    final BackupConfig config = bm.getConfig();
    final BackupSetConfig backupSetConfig = config.backupSets.get(backupSetId);

    final boolean near = env.isNear();

    final Compression compression = backupSetConfig.compression.get();
    compressionEnabled = isCompressionEnabled(hostedCloud, near, compression);
    encryptionEnabled = backupSetConfig.encryptionEnabled.getValue();

    cipherCode = bm.getBlockCipherCode();
  }

  public SecureFileVersion getSecureFileVersion() {
    return secureFileVersion;
  }

  public void close() {
    if (deltaBlockStream != null) {
      deltaBlockStream.close();
    }
  }

  /**
   * Whether compression is enabled.
   * 
   * <ul>
   * <li>
   * Compression set to ON always enables compression.
   * <li>
   * Compression set to OFF disables compression unless the target is a hosted cloud.
   * <li>
   * Otherwise compression is enabled only for targets that are not near.
   * </ul>
   */
  public static boolean isCompressionEnabled(boolean hostedCloud, boolean near, Compression compression) {
    // ON wins over every other setting, including near targets.
    if (Compression.ON.equals(compression)) {
      return true;
    }

    // If is not hostedCloud and OFF then return false.
    if (!hostedCloud && Compression.OFF.equals(compression)) {
      return false;
    }

    // AUTO, or OFF on a hosted cloud: compress only when the target is not near.
    final boolean enabled = !near;

    return enabled;
  }

  /**
   * Save the file. Returns the result with the version data and stats.
   * 
   * <p>
   * Regular and resource files are streamed through the delta block stream, symlinks are saved as their link
   * contents and other entries only get a checksum of their path. Metadata is saved for everything but resource files.
   * 
   * @param dBContext
   *          the delta block context. the data is a {@link FileTodo}.
   * @return the result object for the save including a version data and stats object.
   * @throws IOException
   *           on file IO error.
   */
  public SaveResult executeSave(IDeltaBlocksContext dBContext) throws CryptoException, IOException, MessageException {
    final FileTodo fileTodo = (FileTodo) dBContext.getData();
    final BackupFile backupFile = fileTodo.getBackupFile();
    final File sourceFile = getSourceFile(backupFile);

    DeltaBlockResult deltaBlockResult;
    if (backupFile.isFile() || backupFile.isResourceFile()) {
      deltaBlockResult = saveFile(fileTodo, dBContext, backupFile, sourceFile);
    }
    else if (backupFile.isSymlink()) {
      deltaBlockResult = saveSymlink(fileTodo, sourceFile);
    }
    else {
      // Directories and other entries have no data blocks, so their checksum is derived from the
      // path alone.
      final MD5 md5 = new MD5();
      md5.update(sourceFile.getPath());
      MD5Value sourceFileChecksum = HashStrategyHandler.getSourceFileChecksum(md5.getValue(), env.getBackupCiphers(), env.getBackupId());
      deltaBlockResult = new DeltaBlockResult(new TLongArrayList(), sourceFileChecksum, null, null);
    }

    BlockNumChecksumPair metaDataResult = null;
    // Resource files carry no metadata block of their own.
    if (!backupFile.isResourceFile()) {
      metaDataResult = saveMetadata(fileTodo, sourceFile);
    }

    // Build the version data
    final long metadataBlockNumber = metaDataResult != null ? metaDataResult.blockNumber : -1;

    final boolean refresh = fileTodo.getFileTodoIndex().isStateRefresh();

    final VersionData versionData = buildVersionData(env.getManifest(), deltaBlockResult, metadataBlockNumber, refresh);

    return new SaveResult(versionData, deltaBlockResult.getDeltaStats());
  }

  private DeltaBlockResult saveFile(FileTodo fileTodo, IDeltaBlocksContext dBContext, BackupFile backupFile, File sourceFile) throws CryptoException, IOException, MessageException {
    final Stopwatch st = new Stopwatch();

    // read in the current block list for this file
    if (finer()) {
      log.trace(msg("Start building block todo list."));
    }

    final FileManifest fmf = env.getManifest().getFileManifest();
    final FileHistory fileHistory = fmf.getFileHistory(backupFile.getFileId());
    fileHistory.setControl(env.getBackupQueue().getThrottlerInstance());

    final VersionData lastVersionData = fileHistory.getLastVersionData();
    long[] latestBlockList = fileHistory.getLatestBlockList();

    // Metadata-only changes reuse the previous block list and checksums; the file contents are not
    // read.
    if (fileTodo.getFileTodoIndex().isStateMetadataOnly()) {
      // No need to stream data blocks.
      // Blocklist is already set properly.
      return new DeltaBlockResult(new TLongArrayList(latestBlockList), lastVersionData.getSourceChecksum(), lastVersionData.getSourceBlocksChecksum(), null);
    }

    // A file with no history may have been backed up under its legacy file id, and reusing those
    // blocks avoids sending the same data again.
    if (lastVersionData == null) {
      try {
        final FileId legacyFileId = FileId.getFileIdLegacy(backupFile.getSourcePath());
        final FileManifest.FileManifestEntry legacyEntry = fmf.getEntry(legacyFileId);
        if ((legacyEntry != null) && !legacyEntry.isRemoved()) {
          final FileHistory legacyFileHistory = fmf.getFileHistory(legacyEntry.getFileHistoryPointer());
          latestBlockList = legacyFileHistory.getLatestBlockList();
          log.debug(msg("Found legacy file history for " + backupFile));
        }
      }
      catch (Throwable e) { // NOPMD
        // if getting the legacy blocks fails for any reason, just back it up again.
        final DebugException d = new DebugException(msg("Exception getting legacy blocks, IGNORING! " + backupFile + ", " + e), e);
        log.warn(d.getMessage(), d);
      }
    }

    // An empty list means every block is treated as new unless the lookup cache matches it.
    if (latestBlockList == null) {
      latestBlockList = new long[0];
    }

    final BlockLookupCache cache = env.getManifest().getSourceBlockManifest().getBlockLookupCache();
    final ExistingBlocks existingBlocks = new ExistingBlocks(cache, latestBlockList);
    final BackupConfig config = env.getBackupTarget().getBackupManager().getConfig();
    final BackupSetConfig backupSetConfig = config.backupSets.get(backupSetId);

    final boolean near = env.isNear();

    // get rolling settings
    final DataDeDuplication dataDeDuplication = backupSetConfig.dataDeDuplication.get();
    final long autoMaxFileSize = backupSetConfig.dataDeDupAutoMaxFileSize.getValue();
    final long autoMaxFileSizeForWan = backupSetConfig.dataDeDupAutoMaxFileSizeForWan.getValue();

    // A file counts as new only when it has no previous version under its current id, even if
    // legacy blocks were found.
    final boolean newFile = (lastVersionData == null);
    final long fileSize = secureFileVersion.getVersion().getSourceLength();
    final boolean noCompressFile = !rule.isCompressed();

    final boolean rollingEnabled = isRollingEnabled(hostedCloud, near, dataDeDuplication, autoMaxFileSize, autoMaxFileSizeForWan, newFile, fileSize, noCompressFile);

    final BlockSizes blockSizes = rule.getBlockSizes(config, fileSize);

    if (finer()) {
      log.trace(msg("Start streaming... rollingEnabled=" + rollingEnabled
          + ", hostedCloud=" + hostedCloud
          + ", near=" + near
          + ", dedup=" + dataDeDuplication
          + ", newFile=" + newFile + ", fileSize=" + fileSize
          + ", autoMaxFileSize=" + autoMaxFileSize + ", autoMaxFileSizeForWan=" + autoMaxFileSizeForWan
          + ", noCompressFile=" + noCompressFile
          + ", blockSizes=" + blockSizes
          + ", sourceFile=" + sourceFile));
    }

    // now stream the file and send blocks
    deltaBlockStream = new DeltaBlockOutputStream(cache, blockSizes, this, dBContext, existingBlocks, rollingEnabled, env.getDeltaBuffer(), env.getBackupCiphers(), env.getBackupId());
    streamFile(sourceFile, deltaBlockStream);
    final DeltaBlockResult deltaBlockResult = deltaBlockStream.finish();
    // finish() must run before close() so the last partial block and the result are produced.
    deltaBlockStream.close();

    long actualStreamedSize = deltaBlockStream.getBytes();
    long originalFileSize = secureFileVersion.getVersion().getSourceLength();

    // Check that the number of bytes streamed matches the initial size of the file.
    if (originalFileSize != actualStreamedSize) {
      final String filePath = sourceFile.getCanonicalPath();
      final String errorMsg = Logger.processObjects("Unable to backup file (path={}) Reason: Initial file size ({} bytes) does not match what was backed up ({} bytes) ",
          filePath,
          originalFileSize,
          actualStreamedSize)
          .toString();
      log.error(errorMsg);
      throw new IOException(errorMsg);
    }

    if (finer()) {
      log.trace(msg("Done processing blocks. time(ms)=" + st.stop() + ", #blocks=" + deltaBlockResult.getBlockNumbers().size()));
    }
    return deltaBlockResult;
  }

  /**
   * Decides whether delta streaming uses rolling checksums. FULL always rolls, MINIMAL never rolls
   * except on hosted cloud, and files the rule does not compress never roll under AUTO.
   */
  public static final boolean isRollingEnabled(boolean hostedCloud, boolean near, DataDeDuplication dataDeDuplication, long autoMaxFileSize, long autoMaxFileSizeForWan, boolean newFile, long fileSize,
      boolean noCompressFile) {
    if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
      return true;
    }

    if (!hostedCloud && DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
      return false;
    }

    if (noCompressFile) {
      return false;
    }

    if (near) {
      // AUTO for near - never rolling on the first backup, but for future backups roll if less than the autoMaxFileSize
      return !newFile && (fileSize < autoMaxFileSize);
    }

    // AUTO for far - always rolling if less than autoMaxFileSizeForWan
    return (autoMaxFileSizeForWan <= 0) || (fileSize < autoMaxFileSizeForWan);
  }

  private File getSourceFile(BackupFile backupFile) {
    File sourceFile = backupFile.getSourceFile(secureFileVersion.getVersion().getSourceLength());

    // On Windows a shadow copy is read through its snapshot path so the file is read as it was at
    // snapshot time.
    if (SystemProperties.isOs(Os.Windows) && (sourceFile instanceof VolumeShadowFile)) {
      sourceFile = ((VolumeShadowFile) sourceFile).getVssFile();
    }
    return sourceFile;
  }

  /**
   * Stream the file through the deltaBlockStream.
   */
  private final void streamFile(final File file, final DeltaBlockOutputStream deltaBlockStream) throws IOException {
    byte[] buf = env.getReadBuffer();

    FileInputStream io = null;
    try {
      Control control = this.control;

      // The cast assumes this handler's control is always a BackupQueue.SaveControl.
      Duration readDuration = ((BackupQueue.SaveControl) control).getReadDuration();

      io = new FileInputStream(file);

      int bytesRead = 0;
      long start = System.currentTimeMillis();
      // read returns -1 only at end of file; zero-byte reads are passed through as empty writes.
      while ((bytesRead = io.read(buf)) > -1) {
        readDuration.addTimeAndBytes(System.currentTimeMillis() - start, bytesRead); // perf tracking

        // Checked on every chunk so that a stopped or paused backup interrupts large files
        // quickly.
        control.check(); // check state on every read

        deltaBlockStream.write(buf, 0, bytesRead); // read in snippet -> write out blocks

        start = System.currentTimeMillis();
      }
    }
    finally {
      IOUtil.close(io);
    }

    if (finer()) {
      log.trace("*** NOT ENOUGH DATA COUNT: " + deltaBlockStream.notEnoughDataCount);
      log.trace("*** COMPACT COUNT: " + deltaBlockStream.compactCount);
    }
  }

  /**
   * Returns null when the platform gives no metadata, so the version is stored without a metadata
   * block.
   */
  private final BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile) throws IOException, CryptoException {
    final byte[] bytes = MetadataServices.getInstance().getMetadataBytes(sourceFile);
    if (bytes != null) {
      return saveSpecialData(fileTodo, bytes);
    }

    log.trace(msg("No metadata bytes for " + sourceFile));
    return null;
  }

  private final DeltaBlockResult saveSymlink(FileTodo fileTodo, File sourceFile) throws IOException, CryptoException {
    TLongArrayList blocks = new TLongArrayList();
    BlockNumChecksumPair pair;
    // A symlink that cannot be read falls back to a checksum of the file itself and stores no
    // blocks.
    String linkContents = PosixFileCommands.readlink(sourceFile);

    if (linkContents != null) {
      byte[] bytes = Utf8.getBytes(linkContents);
      pair = saveSpecialData(fileTodo, bytes);
    }
    else {
      log.trace(msg("No symlink contents for " + sourceFile));
      pair = null;
    }

    MD5Value checksum;
    MD5Value sourceBlocksChecksum = null;
    if (pair != null) {
      blocks.add(pair.blockNumber);
      checksum = pair.strongChecksum;
      // Mirrors a one-block file: the block-list checksum is the MD5 of the single block's strong
      // checksum.
      sourceBlocksChecksum = new MD5Value(MD5.generateChecksum(pair.strongChecksum.array()));
    }
    else {
      checksum = HashStrategyAwareFileUtil.generateFileChecksum(sourceFile, env.getBackupCiphers(), env.getBackupId());
    }
    return new DeltaBlockResult(blocks, checksum, sourceBlocksChecksum, null);
  }

  private final BlockNumChecksumPair saveSpecialData(FileTodo fileTodo, byte[] data) throws IOException, CryptoException {
    SourceBlock sourceBlock;
    int sourceLen = data.length;
    int weakChecksum = RollingChecksum.calculate(data);
    MD5Value strongChecksum = HashStrategyHandler.getSourceFileChecksum(MD5.generateChecksum(data), env.getBackupCiphers(), env.getBackupId());

    long blockNumber = -1;
    BlockLookupCache blockCache = env.getManifest().getSourceBlockManifest().getBlockLookupCache();
    // The weak checksum and length act as a cheap filter; a match still has to be confirmed by the
    // strong checksum.
    if (blockCache.containsWeak(weakChecksum, sourceLen)) {
      blockNumber = blockCache.getMatchingBlock(weakChecksum, strongChecksum, sourceLen);
    }

    // Identical metadata or link contents are deduplicated and no new block is sent.
    if (blockNumber > -1) {
      if (finer()) {
        log.trace("saveBlock: Found existing block: " + blockNumber);
      }
      // weak and strong hash already match.
      return new BlockNumChecksumPair(blockNumber, strongChecksum);
    }

    ByteBuffer bytes = ByteBuffer.wrap(data);
    int sourceLength = bytes.remaining();
    sourceBlock = new SourceBlock(sourceLength, weakChecksum, strongChecksum);
    blockNumber = addNewBlock(fileTodo, bytes, sourceBlock, true);
    // add the checksum to the cache.
    blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);
    return new BlockNumChecksumPair(sourceBlock.getBlockNumber(), strongChecksum);
  }

  private final VersionData buildVersionData(ClientManifest2 manifest, DeltaBlockResult deltaBlockResult, long metadataBlockNumber, boolean refreshList) throws IOException, CryptoException {
    final Version version = secureFileVersion.getVersion();
    // Sets the checksum on the shared Version object before the new version data is built from it.
    version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());

    final MD5Value sourceBlocksChecksum = deltaBlockResult.getSourceBlocksChecksum();
    final TLongArrayList blockTodoList = deltaBlockResult.getBlockNumbers();

    // get the latest file history
    final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(secureFileVersion.getFileId());

    final VersionData versionData = fileHistory.newVersionData(version, rule.getRuleId(), metadataBlockNumber, sourceBlocksChecksum, blockTodoList.toArray(), refreshList);

    if (finer()) {
      log.trace(msg("** Done building version data. " + versionData));
    }
    return versionData;
  }

  /**
   * Add a new block for the file todo and data.
   * 
   * <p>
   * Called whenever a new block is found.
   * <p>
   * 
   * @param context
   *          the delta blocks context. this has a file task.
   * @param buffer
   *          the data buffer with the block data.
   * @param offset
   *          the offset of the block data in the buffer.
   * @param sourceBlock
   *          the source block for this new block.
   * @return the blocknum assigned to this new block.
   * @throws IOException
   */
  @Override
  public final long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock) throws IOException, CryptoException {
    final FileTodo fileTodo = (FileTodo) context.getData();

    final int length = sourceBlock.getSourceLength();
    // The wrap covers only this block's bytes, and the buffer belongs to the stream, so the queue
    // must copy it before the stream reuses it.
    final ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);

    return addNewBlock(fileTodo, data, sourceBlock, false);
  }

  /**
   * Assigns a new block number to the block and queues it for backup.
   * 
   * <p>
   * Important: Must be thread safe. It is called by streaming threads.
   * 
   * @param fileTodo
   *          the file todo.
   * @param data
   *          the data for this block.
   * @param sourceBlock
   *          the source block.
   * @param specialData
   *          whether the block holds metadata or symlink contents.
   * @return the block's id.
   * @throws IOException
   */
  private final long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData) throws IOException, CryptoException {
    // The block number is assigned before queuing so callers can record it right away, before the
    // data is sent.
    long blockNumber = env.getManifest().getSourceBlockManifest().getNewBlockNum();
    sourceBlock.setBlockNumber(blockNumber);

    // queue the block for compression, encryption and saving
    env.getBackupQueue().addNewBlock(this, fileTodo, data, sourceBlock, specialData);
    return blockNumber;
  }

  /**
   * Processes a block that was queued through {@link #addNewBlock}: compresses and encrypts it as configured and sends
   * it to the target.
   * 
   * @param backupDataTask
   *          {@link BackupDataTask} which contains the source block to back up.
   * @throws IOException
   * @throws MessageException
   */
  public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException, CryptoException, MessageException {
    // Runs once per block queued by addNewBlock and turns source bytes into the bytes sent to the
    // target.
    SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();
    try {
      ByteBuffer buffer = sourceSharedMem.getBuffer();

      // These are the parameters for this block
      SourceBlock sourceBlock = backupDataTask.getSourceBlock();
      boolean specialData = backupDataTask.isSpecialData();
      byte blockType = 0;

      SharedMemoryBuffer sharedMem = null;
      // Compression applies only when enabled for the set, and then always to special data
      // (metadata, symlink contents) and otherwise only when the rule allows it.
      boolean isCompressed = compressionEnabled ? specialData || rule.isCompressed() : false;
      boolean isEncrypted = encryptionEnabled;

      // Header space is reserved in every task buffer so the message header can be written in
      // front of the block data.
      int headerLen = ABackupDataMessage.getMessageHeaderSize(env.getSessionCipher());

      // first compress the buffer
      if (isCompressed) {
        int lenToCompress = buffer.remaining();
        int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
        // Sized for the worst case of deflate, which can be larger than its input.
        sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

        long start = System.currentTimeMillis();
        // compress from backup queue buffer to task buffer
        int compressedLength = env.deflate(buffer, sharedMem.getBuffer());
        sharedMem.updateOriginalLimit();

        // Keep the compressed copy only if it is strictly smaller; for example 4096 bytes
        // deflating to 4100 are sent uncompressed and the block type gets no compress flag.
        if (compressedLength < lenToCompress) {
          // use the compressed buffer as the new data
          buffer = sharedMem.getBuffer();
          blockType = BlockType.setCompress(blockType);
        }
        else {
          // The compressed length was too big. Won't be using this
          sharedMem = null;
          if (log.isTraceEnabled()) {
            log.trace(msg("Compressed length >= length to compress. Don't used compressed block. compressedLength=" + compressedLength + ", " + sourceBlock));
          }
        }
        ((BackupQueue.SaveControl) control).getCompressDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToCompress);
        control.check();
      }
      // Encryption runs after compression so it works on the smaller buffer, and it always
      // allocates fresh shared memory, replacing any compressed buffer.
      if (isEncrypted) {
        ICipherPair cipher = env.getBackupCiphers().getCipherPair(cipherCode);
        if (cipher == null) {
          // A missing cipher stops the queue rather than sending the block unencrypted.
          throw new QueueNotRunning(msg("Cipher is NULL! for cipherCode=" + cipherCode));
        }
        int lenToEncrypt = buffer.remaining();
        int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
        sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

        long start = System.currentTimeMillis();
        // encrypt into the task buffer
        env.encrypt(cipher, buffer, sharedMem.getBuffer());
        sharedMem.updateOriginalLimit();

        buffer = sharedMem.getBuffer();
        blockType = BlockType.setCipherCode(blockType, cipherCode);
        ((BackupQueue.SaveControl) control).getEncryptDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToEncrypt);
        control.check();
      }
      // Every path must end with the data in task shared memory, because the source buffer is
      // freed in the finally block below once this method returns.
      if (sharedMem == null) {
        // No compress or encryption done.
        // We must copy original data to newly allocated shared memory
        int outputLen = buffer.remaining();
        sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);
        ByteBuffer output = sharedMem.getBuffer();
        output.put(buffer);
        // Rewinds to the mark so the copied data is readable from the start for the checksum and
        // the send.
        output.reset();
        buffer = output;
      }

      // The type records which transforms were applied, so it must be set after both steps and
      // before the block is saved.
      sourceBlock.setType(blockType);
      // This checksum covers the bytes as sent (compressed and/or encrypted), not the source
      // bytes.
      MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(buffer));

      // Finished transforming data, build the structure that holds it
      BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum, sharedMem);

      // save to the source block list before queuing the block for sending
      env.getManifest().saveSourceBlock(sourceBlock);

      // queue the block for backup
      env.getBackupQueue().sendBackupData(backupDataTask.getFileTodo(),
                                          backupData.getBackupLength(),
                                          sourceBlock.getSourceLength(),
                                          backupData,
                                          specialData);

    }
    finally {
      // The queued source buffer is always released, even when compression, encryption or sending
      // throws.
      sourceSharedMem.free();
    }
  }

  /**
   * Records an existing block for the file todo.
   * 
   * <p>
   * Be sure to keep this thread safe - it is called from the streaming threads.
   * 
   * @param context
   *          the delta context. this contains a file task.
   * @param blockNumber
   *          the block number that already exists.
   * @param numSourceBytes
   *          the number of bytes in this block.
   */
  @Override
  public final void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
    FileTodo fileTodo = (FileTodo) context.getData();
    // Only byte counts are updated; no data is read or sent for reused blocks.
    env.getBackupQueue().addExistingBlock(fileTodo, numSourceBytes);
    // No need to add the existing block to the client manifest. It is already there.
  }

  private static final boolean finer() {
    return log.isTraceEnabled();
  }

  private final String msg(String msg) {
    return msg + "; " + this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    sb.append(env.getBackupTarget().getIdPair());
    sb.append(": fileId=").append(secureFileVersion.getFileId());
    sb.append(", ruleId=").append(rule.getRuleId());
    sb.append(", compressionEnabled=").append(compressionEnabled);
    sb.append(", encryptionEnabled=").append(encryptionEnabled);
    sb.append(", cipherCode=").append(cipherCode);
    sb.append(", ").append(stopwatch);
    sb.append(", ").append(env.getBackupTarget());
    sb.append("]");
    return sb.toString();
  }

  /**
   * Static class to handle return values of the saveSpecialData and saveMetadata methods
   */
  private static final class BlockNumChecksumPair {
    final long blockNumber;
    final MD5Value strongChecksum;

    public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum) {
      this.blockNumber = blockNumber;
      this.strongChecksum = strongChecksum;
    }
  }
}
