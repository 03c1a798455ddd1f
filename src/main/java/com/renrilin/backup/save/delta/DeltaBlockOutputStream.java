/*
 * Cuts a written byte stream into blocks and records, for each block, either a stored block it
 * matches or a new block stored through the handler, keeping the block numbers in file order.
 * Matching first compares the strong checksum at the current position with the next block expected
 * from the file's previous version. When that fails and rolling is enabled, it slides weak rolling
 * checksums one byte at a time for every configured size and confirms weak hits with a strong
 * lookup. Unmatched bytes become default-size new blocks. Callers write all data, then call finish
 * to emit the tail and get the block list, checksums and stats.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.WeakIndex;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Not for concurrent use: every write shares one buffer, the MD5 digests and the singleByte array.
 */
public final class DeltaBlockOutputStream extends OutputStream {

  private static final Logger log = LoggerFactory.getLogger(DeltaBlockOutputStream.class);

  /**
   * Marks that no default-size weak checksum has been recorded since the last rolling start or
   * emitted block.
   */
  private static final int PREVIOUS_WEAK_NOT_SET = -1;

  private final BackupCiphers ciphers;

  /**
   * Largest configured size, because BlockSizes sorts descending; bytes that match nothing are cut
   * into blocks of this size.
   */
  private final int defaultBlockSize;
  private final IDeltaBlockStreamHandler blockHandler;

  private final BlockLookupCache blockLookupCache;
  private final WeakIndex weakIndex;
  private final IDeltaBlocksContext context;
  private final Duration deltaDuration;
  private long startTime;

  private final ExistingBlocks existingBlocks;
  private final boolean rollingEnabled;
  private final boolean newFile;

  /**
   * Block expected at position if the file still follows its previous version; null while off
   * track or when no further block is expected.
   */
  private BlockLookupCache.ExistingBlock onTrackBlock;

  /**
   * With rolling on, exactly one of rollingEntry and rollingEntries is set: a single entry for one
   * size, or one per size in descending order so the first match found is the largest block.
   */
  private final RollingEntry[] rollingEntries;
  private final RollingEntry rollingEntry;
  private final boolean singleRolling;

  private final MD5 blockMd5 = new MD5();
  private final MD5 fileMd5 = new MD5();
  private final MD5 sourceBlocksMd5 = new MD5();

  /**
   * Numbers of every emitted block, new or existing, in file order; finish passes this same list
   * to the result.
   */
  private final TLongArrayList blockNumbers = new TLongArrayList();

  private boolean closed;
  private final DeltaBlockStats stats = new DeltaBlockStats();
  private final byte[] singleByte = new byte[1];

  /**
   * Buffered data: bytes before start are already emitted, [start, position) is the unmatched gap
   * still pending, and [position, end) is buffered data not yet consumed. Writes keep 0 <= start
   * <= position <= end <= b.length.
   */
  private final byte[] b;
  private int position, start, end;
  /**
   * True while the rolling checksums cover windows starting at position; cleared after each match
   * so rolling restarts at the new position.
   */
  private boolean initialized;

  /**
   * Weak checksum of the first default-size window seen since the last reset, used when that
   * window is emitted as a block so it need not be computed again.
   */
  private int previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;

  /**
   * Byte count of the shared duration at construction, so getBytes reports only what this stream
   * added.
   */
  private final long durationInitialBytes;
  private final BackupId backupId;

  private final boolean finer = log.isTraceEnabled();

  /**
   * Counts early returns for lack of buffered data; only incremented when trace logging is on.
   */
  public int notEnoughDataCount;

  /**
   * Counts buffer compactions done in fillBuffer.
   */
  public int compactCount;

  /**
   * Set by helpers just before they rethrow an index error, so the wrapping exception built from
   * toString carries their context.
   */
  private String debugMsg;

  public DeltaBlockOutputStream(BlockLookupCache blockLookupCache, BlockSizes blockSizes,
      IDeltaBlockStreamHandler blockHandler, IDeltaBlocksContext context, ExistingBlocks existingBlocks, boolean rollingEnabled,
      byte[] internalBuffer, // if internal buffer is not null and TOO short this throws
      // a DeltaBlockOutputStreamException
      BackupCiphers ciphers, BackupId backupId) throws IOException {
    this.blockLookupCache = blockLookupCache;
    this.weakIndex = this.blockLookupCache.getWeakIndex();
    this.blockHandler = blockHandler;
    this.context = context;
    this.deltaDuration = context.getDeltaDuration();
    this.existingBlocks = existingBlocks;
    this.rollingEnabled = rollingEnabled;
    this.durationInitialBytes = this.deltaDuration.getBytes();
    this.ciphers = ciphers;
    this.backupId = backupId;

    if (internalBuffer != null) {
      this.b = internalBuffer;
    } else {
      // Default buffer of 2 MiB.
      this.b = new byte[2097152];
    }

    // Without existing blocks there is no previous version to follow, so matches never lead to a
    // search for a next expected block.
    this.newFile = !existingBlocks.hasExistingBlocks();
    this.defaultBlockSize = blockSizes.first().intValue();

    // E.g. a default size of 4096 needs a buffer of at least 12288 bytes.
    if (b.length < (3 * this.defaultBlockSize)) {
      throw new DeltaBlockOutputStreamException("Internal buffer is TOO small for defaultBlockSize=" + this.defaultBlockSize
          + ", " + this);
    }

    if (rollingEnabled) {

      if (blockSizes.size() == 1) {

        singleRolling = true;
        int blockSize = blockSizes.first().intValue();
        RollingChecksum checksum = new RollingChecksum();

        rollingEntry = new RollingEntry(b, blockSize, checksum, blockSize == this.defaultBlockSize);
        rollingEntries = null;

      } else {

        singleRolling = false;
        rollingEntry = null;

        rollingEntries = new RollingEntry[blockSizes.size()];

        int i = 0;
        // Iteration follows BlockSizes order, so rollingEntries[0] always has the default
        // (largest) size.
        for (int blockSize : blockSizes) {
          RollingChecksum checksum = new RollingChecksum();

          rollingEntries[i] = new RollingEntry(b, blockSize, checksum, blockSize == this.defaultBlockSize);
          i++;
        }

      }

    } else {
      singleRolling = false;
      rollingEntry = null;
      rollingEntries = null;
    }

    // Starts on track at the first block of the previous version, if there is one.
    this.onTrackBlock = existingBlocks.getNextBlock();

    this.context.check();
  }

  @Override
  public final void close() {
    try {
      super.close();
    } catch (IOException ioe) {
      // super doesn't throw..
    }
    this.closed = true;
  }

  private final void trackTime() {
    this.deltaDuration.addTime(System.currentTimeMillis() - this.startTime);
  }

  /**
   * startTime is set at the start of each write and again after each emitted block, so the time
   * spent inside the block handler is not counted.
   */
  private final void trackTimeAndBytes(long bytes) {
    this.deltaDuration.addTimeAndBytes(System.currentTimeMillis() - this.startTime, bytes);
  }

  public final long getBytes() {
    // Bytes added to the shared duration since this stream was built; only emitted blocks add
    // bytes.
    return (this.deltaDuration.getBytes() - this.durationInitialBytes);
  }

  @Override
  public final void write(int i) throws IOException {
    // Routes through the array write using a shared one-byte buffer.
    singleByte[0] = (byte) (i & 0xFF);
    write(singleByte, 0, 1);
  }

  @Override
  public final void write(byte[] buf, int offset, int len) throws IOException {
    // Data written after close is dropped, but the context check still runs.
    if (this.closed) {
      if (finer)
        log.trace("Delta block stream is closed!  Ignoring data. " + this);
      this.context.check();
      return;
    }

    final boolean finer = this.finer;
    final int defaultBlockSize = this.defaultBlockSize;
    final boolean singleRolling = this.singleRolling;
    final RollingEntry rollingEntry = this.rollingEntry;
    final RollingEntry[] rollingEntries = this.rollingEntries;
    final boolean rollingEnabled = this.rollingEnabled;

    final int lastRollPos;

    this.startTime = System.currentTimeMillis();
    // The whole-file digest sees every byte in write order, including bytes that end up in reused
    // blocks.
    this.fileMd5.update(buf, offset, len);
    fillBuffer(buf, offset, len);

    // Last window start at which a full default block is still buffered, e.g. end 10000 with
    // default 4096 gives 5904; a negative value means less than one default block is buffered, so
    // the write only buffers and returns.
    lastRollPos = this.end - defaultBlockSize;

    if (lastRollPos < 0) {
      if (finer)
        this.notEnoughDataCount++;
      trackTime();
      return;
    }

    BlockLookupCache.ExistingBlock match = null;
    boolean roll = rollingEnabled;

    try {
      while (!closed && this.position < this.end) {

        if (onTrackBlock != null) { // WARNING: assumes onTrackBlock can't be zero bytes

          // An expected block longer than the buffered data waits for the next write with position
          // unchanged.
          if ((this.end - this.position) < onTrackBlock.blockSize) {
            if (finer)
              this.notEnoughDataCount++;
            trackTime();
            return;
          }

          MD5Value strongChecksum = getStrongChecksum(this.position, onTrackBlock.blockSize);
          if (ByteArray.equals(onTrackBlock.strongChecksum.array(), strongChecksum.array())) {
            // We are on track, let's roll forward...
            roll = false;
            match = onTrackBlock;
            onTrackBlock = existingBlocks.getNextBlock();
            stats.incrementOnTrackCount();
          } else {
            // We are off track, perform rolling checksums
            // until we get back on track or exhaust the
            // current buffer
            onTrackBlock = null;
            // Without rolling, off-track data is cut at fixed default-size steps from start.
            roll = rollingEnabled;
            stats.incrementOffTrackCount();
          }
        }

        if (roll) {

          if (!initialized) {

            // A fresh rolling start needs a full default block after position, even for smaller
            // sizes.
            if ((this.end - this.position) < defaultBlockSize) {
              if (finer)
                this.notEnoughDataCount++;
              trackTime();
              return;
            } else if (singleRolling) {
              rollingEntry.initRolling(this.position);
            } else {
              for (int i = 0; i < rollingEntries.length; i++) {
                rollingEntries[i].initRolling(this.position);
              }
            }

            this.initialized = true;
            this.previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
          } else if (this.position >= lastRollPos) {
            if (finer)
              this.notEnoughDataCount++;
            trackTime();
            return;
          } else if (singleRolling) {
            rollingEntry.roll();
          } else {
            for (int i = 0; i < rollingEntries.length; i++) {
              rollingEntries[i].roll();
            }
          }

          // Sizes are tried largest first; the first size with a weak and strong match wins.
          if (!singleRolling) {
            for (int i = 0; i < rollingEntries.length; i++) {
              match = getMatchingBlock(rollingEntries[i]);
              if (match != null) {
                break;
              }
            }
          } else {
            match = getMatchingBlock(rollingEntry);
          }
        }

        if (match != null) {

          // Bytes passed over while rolling before the match form their own block; the gap is
          // under the default size because it is emitted whenever it reaches that size.
          int gapSize = (this.position - this.start);

          if (gapSize > 0) {

            assert (gapSize < defaultBlockSize);
            addBlock(this.start, gapSize);

          }

          addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);

          // After a rolling match in a file with history, the matched block's successor becomes
          // the expected next block; on an on-track match onTrackBlock was already advanced above.
          if (newFile || onTrackBlock != null) {
            // no-op
          } else {
            onTrackBlock = existingBlocks.getNextBlock(match.blockNumber);
          }

          this.position += match.blockSize;
          this.start = this.position;

          // Rolling must restart at the new position, which now equals start.
          this.initialized = false;
          match = null;

        } else {

          // With rolling, the window slides one byte; without it, only on-track matches are
          // possible, so the scan jumps a whole default block.
          if (rollingEnabled) {
            ++this.position;
          } else {
            this.position = this.start + defaultBlockSize;

            // Not enough buffered data beyond the jump; the pending bytes from start stay in the
            // buffer for the next write or finish.
            if (this.position > lastRollPos) {
              if (finer)
                this.notEnoughDataCount++;
              trackTime();
              return;
            }
          }

          // Once the gap reaches a full default block it is emitted as its own block, e.g. with
          // default 4096, start 0 and position 4096, bytes 0..4095 are emitted and start becomes
          // 4096.
          if ((this.position - this.start) == defaultBlockSize) {
            // reuse the weak checksum computed while rolling, if one was recorded
            if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) {
              addBlock(this.start, defaultBlockSize, previousDefaultBlockWeakChecksum);
              this.previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
            } else {
              addBlock(this.start, defaultBlockSize);
            }
            this.start = this.position;
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      final String msg = "WRITE: ArrayIndexOutOfBoundsException: lastRollPos=" + lastRollPos + ", roll=" + roll + ", match="
          + match + ", " + this;
      throw new DeltaBlockOutputStreamException(msg, e);
    } catch (CryptoException e) {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    } catch (IOException e) {
      throw e;
    } catch (Throwable t) {
      final String msg = "WRITE: Throwable: lastRollPos=" + lastRollPos + ", roll=" + roll + ", match=" + match + ", " + this;
      throw new DeltaBlockOutputStreamException(msg, t);
    }
  }

  /**
   * Appends src at end. A single write can only succeed if len fits into b.length minus the
   * pending bytes (end - start).
   */
  private final void fillBuffer(byte[] src, int offset, int len) {
    try {
      if ((this.b.length - this.end) < len) {

        // compacting adds the bytes before "start" to the free tail; if that
        // is still not enough room for this write, the buffer is too small
        if ((this.b.length - this.end + this.start) < len) {
          throw new RuntimeException("DeltaBlockOutputStream: " + "Internal buffer too small.  Grow?" + " intBuf.len="
              + this.b.length + ", offset=" + offset + ", len=" + len + ", " + this);
        }

        // Moves the pending range [start, end) to index 0, e.g. length 100, start 40, end 90, len
        // 30: the 50 pending bytes move to 0..49, end becomes 50, and the new data lands at
        // 50..79.
        System.arraycopy(this.b, this.start, this.b, 0, this.end - this.start);
        this.position -= this.start;
        this.end -= this.start;

        // rollPos indexes b directly, so it has to follow the shift or rolling would read the
        // wrong bytes.
        if (this.rollingEnabled) {
          if (this.singleRolling) {
            this.rollingEntry.rollPos -= this.start;
          } else {
            for (int i = 0; i < this.rollingEntries.length; i++) {
              this.rollingEntries[i].rollPos -= this.start;
            }
          }
        }
        this.start = 0;
        this.compactCount++;
      }

      System.arraycopy(src, offset, this.b, this.end, len);
      this.end += len;

    } catch (ArrayIndexOutOfBoundsException e) {
      final String msg = "FILL BUFFER: ArrayIndexOutOfBoundsException: intBuf.len=" + this.b.length + ", offset=" + offset
          + ", len=" + len + ", " + this;
      throw new DeltaBlockOutputStreamException(msg, e);
    }
  }

  /**
   * Emits everything from start to end: whole default blocks first, then the shorter remainder,
   * which may first be matched against a smaller stored block. E.g. 10000 pending bytes with
   * default 4096 give two default blocks and 1808 extra bytes. Then builds the result from the
   * block list, the file digest and the digest over block checksums.
   */
  public final DeltaBlockResult finish() throws IOException, CryptoException {

    final long remaining = (this.end - this.start);

    try {

      if (remaining > 0) {

        int offset = this.start;

        long numBlocks = remaining / defaultBlockSize;
        int extraBytes = (int) (remaining % defaultBlockSize);

        for (int i = 0; i < numBlocks; i++) {
          addBlock(offset, defaultBlockSize);
          offset += defaultBlockSize;
        }

        if (extraBytes > 0) {

          if (this.rollingEnabled) {
            if (!this.singleRolling) {
              if (rollingEntries != null && rollingEntries.length > 1) {
                // we try to be clever -- we check 1+ size blocks to see if
                // they match the last block -- if they do, then we don't have
                // to store this new block

                for (int i = 1; i < rollingEntries.length; i++) {

                  // Index 0 holds the default size, which the remainder is always shorter than, so
                  // only smaller sizes are tried.
                  RollingEntry re = rollingEntries[i];
                  if (extraBytes >= re.blockSize) {

                    re.initRolling(offset);
                    BlockLookupCache.ExistingBlock match = getMatchingBlock(rollingEntries[i]);

                    if (match != null) {

                      addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);
                      offset += match.blockSize;
                      extraBytes -= match.blockSize;

                      assert (offset <= this.end);
                      assert (extraBytes >= 0);
                      break;
                    }
                  }
                }
              }
            }
          }

          // Whatever is left, all of it or the part after a matched smaller block, becomes one
          // final block.
          if (extraBytes > 0) {
            addBlock(offset, extraBytes);
          }
        }
      }

      // The file checksum is derived from the MD5 of all written bytes; the blocks checksum is the
      // MD5 over each block's strong checksum in the order the blocks were emitted.
      return new DeltaBlockResult(this.blockNumbers, HashStrategyHandler.getSourceFileChecksum(this.fileMd5.getValue(),
          ciphers, backupId), new MD5Value(this.sourceBlocksMd5.getValue()), stats);

    } catch (ArrayIndexOutOfBoundsException e) {
      String msg = "WRITE: ArrayIndexOutOfBoundsException: remaining=" + remaining + ", " + this;
      throw new DeltaBlockOutputStreamException(msg, e);
    }
  }

  /**
   * Returns the stored block matching the window of entry's size, or null. The weak index filters
   * cheaply; only weak hits pay for a strong checksum and a cache lookup.
   */
  private final BlockLookupCache.ExistingBlock getMatchingBlock(RollingEntry entry) throws IOException, CryptoException {

    final BlockLookupCache.ExistingBlock match;
    int weakChecksum = entry.checksum.getValue();

    // Only the first default-size window seen after a reset is recorded.
    if (entry.isDefaultBlockSize) {
      if (previousDefaultBlockWeakChecksum == PREVIOUS_WEAK_NOT_SET) {
        previousDefaultBlockWeakChecksum = weakChecksum;
      }
    }

    if (weakIndex.containsWeak(weakChecksum, entry.blockSize)) {
      stats.incrementWeakCacheHit();

      try {
        // A weak value equal to the entry's last failed lookup is skipped, so a run of identical
        // windows costs one strong lookup; such skips count neither as miss nor as extra work.
        if (weakChecksum == entry.lastRollingWeakChecksum) {
          if (finer)
            log.trace("Skipping block lookup due to repeated weak checksum - " + "weakChecksum=" + weakChecksum + ", position="
                + this.position + ", start=" + this.start + ", entry=" + entry + ", " + this);
          return null;
        }

        MD5Value strongChecksum = getStrongChecksum(this.position, entry.blockSize);
        long blockNumber = this.blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, entry.blockSize);

        // Any non-negative number is a stored block; -1 means none.
        if (blockNumber > -1) { // this is a match!
          match = new BlockLookupCache.ExistingBlock(blockNumber, entry.blockSize, strongChecksum);
          // Clears the remembered miss so the next window is looked up normally.
          entry.lastRollingWeakChecksum = Integer.MIN_VALUE;
          return match;
        }

        if (rollingEnabled) {
          entry.lastRollingWeakChecksum = weakChecksum;
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        this.debugMsg = "GET MATCHING BLOCK: ArrayIndexOutOfBoundsException: weakChecksum=" + weakChecksum + ", entry=" + entry;
        throw e;
      }

      // Counts weak hits whose strong lookup found no block.
      stats.incrementWeakCacheMiss();
    }

    return null;
  }

  /**
   * Computes the weak checksum over the block from scratch, for blocks not covered by a rolling
   * window.
   */
  private final void addBlock(int offset, int blockSize) throws IOException, CryptoException {
    int weakChecksum = RollingChecksum.calculate(b, offset, blockSize);
    addBlock(offset, blockSize, weakChecksum);
  }

  /**
   * Emits one block at offset: if the cache already knows its checksums it is recorded as
   * existing, otherwise the handler stores it and the cache learns it, so a later identical block
   * in the same file resolves as existing.
   */
  private final void addBlock(int offset, int blockSize, int weakChecksum) throws IOException, CryptoException {
    MD5Value strongChecksum = getStrongChecksum(offset, blockSize);
    long existingBlockNum = this.blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, blockSize);

    if (existingBlockNum == -1) {
      // this is a new block, add it
      this.trackTimeAndBytes(blockSize);

      this.context.check(); // this cycle each new block -- ensures we stop trying

      SourceBlock block = new SourceBlock(blockSize, weakChecksum, strongChecksum);

      long blockNumber = this.blockHandler.handleNewBlock(this.context, this.b, offset, block);
      blockNumbers.add(blockNumber);

      this.blockLookupCache.addToCache(blockNumber, blockSize, weakChecksum, strongChecksum);
      sourceBlocksMd5.update(strongChecksum.array());
      stats.incrementNumNewBytes(blockSize);
      stats.incrementNumNewBlocks();

      this.startTime = System.currentTimeMillis();
    } else { // the block already exists
      this.addExistingBlock(existingBlockNum, blockSize, strongChecksum);
    }
  }

  /**
   * Records a reused block: handler call, block number, its strong checksum in the blocks digest,
   * and the existing-block count.
   */
  private final void addExistingBlock(long blockNumber, int blockSize, MD5Value strongChecksum) throws IOException {
    this.trackTimeAndBytes(blockSize);

    this.context.check(); // this cycle each new block -- ensures we stop trying

    this.blockHandler.handleExistingBlock(this.context, blockNumber, blockSize);

    blockNumbers.add(blockNumber);
    sourceBlocksMd5.update(strongChecksum.array());
    stats.incrementNumExistingBlocks();

    this.startTime = System.currentTimeMillis();
  }

  /**
   * Strong checksum of b[offset, offset + len), computed through HashStrategyHandler with this
   * stream's ciphers and backup id, reusing one MD5 instance.
   */
  private final MD5Value getStrongChecksum(int offset, int len) throws CryptoException {
    return HashStrategyHandler.getSourceBlockChecksum(blockMd5, b, offset, len, this.ciphers, this.backupId);
  }

  public final DeltaBlockStats getStats() {
    return stats;
  }

  /**
   * Rolling weak checksum over a window of one block size in the shared buffer; rollPos is the
   * index of the window's last byte.
   */
  private final class RollingEntry {

    final byte[] buf;
    final int blockSize;
    final boolean isDefaultBlockSize;
    final RollingChecksum checksum;

    int rollPos;
    /**
     * Weak value of the last failed strong lookup; Integer.MIN_VALUE means none.
     */
    int lastRollingWeakChecksum = Integer.MIN_VALUE;

    RollingEntry(byte[] buf, int blockSize, RollingChecksum checksum, final boolean isDefaultBlockSize) {
      this.buf = buf;
      this.blockSize = blockSize;
      this.checksum = checksum;
      this.isDefaultBlockSize = isDefaultBlockSize;
    }

    /**
     * E.g. blockSize 4 at position 10 covers bytes 10..13 and sets rollPos to 13.
     */
    final void initRolling(final int position) {
      try {
        checksum.init(buf, position, blockSize);
        rollPos = position + (blockSize - 1);
      } catch (ArrayIndexOutOfBoundsException e) {
        debugMsg = "INIT ROLLING: ArrayIndexOutOfBoundsException: position=" + position + ", " + this;
        throw e;
      }
    }

    /**
     * Takes in the byte after the window; called once per one-byte advance of position, so the
     * window keeps starting at position.
     */
    final void roll() {
      try {
        rollPos++;
        checksum.roll(buf[rollPos]);
      } catch (ArrayIndexOutOfBoundsException e) {
        debugMsg = "ROLL: ArrayIndexOutOfBoundsException: " + this;
        throw e;
      }
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("RollingEntry[");
      b.append("blockSize = ").append(this.blockSize);
      b.append(", rollPos = ").append(this.rollPos);
      b.append(", lastRollingWeakChecksum = ").append(this.lastRollingWeakChecksum);
      b.append("]");

      return b.toString();
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DeltaBlockOutputStream[");
    sb.append("defaultBlockSize = ").append(this.defaultBlockSize);
    sb.append(", closed = ").append(this.closed);
    sb.append(", position = ").append(this.position);
    sb.append(", start = ").append(this.start);
    sb.append(", end = ").append(this.end);
    sb.append(", initialized = ").append(this.initialized);

    if (this.rollingEntry != null) {
      sb.append(", rollingEntry = ").append(this.rollingEntry);
    } else if (this.rollingEntries != null) {
      sb.append(", rollingEntries = ").append(Arrays.asList(this.rollingEntries));
    }

    sb.append(", onTrackBlock = ").append(this.onTrackBlock);
    sb.append(", rollingEnabled = ").append(this.rollingEnabled);
    sb.append(", newFile = ").append(this.newFile);
    sb.append(", deltaDuration = ").append(this.deltaDuration);
    sb.append(", existingBlocks = ").append(this.existingBlocks);

    if (debugMsg != null) {
      sb.append(", DEBUG: debugMsg = ").append(debugMsg);
    }

    sb.append("]");
    return sb.toString();
  }

  /**
   * Unchecked, so buffer-size and index failures escape the OutputStream methods without being
   * declared.
   */
  public static final class DeltaBlockOutputStreamException extends RuntimeException {

    private static final long serialVersionUID = -1202343745551325582L;

    public DeltaBlockOutputStreamException(String message) {
      super(message);
    }

    public DeltaBlockOutputStreamException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
