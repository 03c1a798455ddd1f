/*
 * Scans every record of a block manifest in order and tallies removed, malformed, valid and
 * (optionally) checksum- or restore-failing blocks, logging a PASSED or PROBLEM verdict at the
 * end. diagnose drives the loop and hands each record to diagnoseBlock, which confirms it, feeds
 * confirmed backup blocks to an optional shared DuplicateBlockCache, groups block numbers into
 * Sequence runs, and can re-hash or restore the stored data. The setters must be called before
 * diagnose, because they decide which checks run. Summary folds the Sequence list into totals that
 * decide the SUSPECT and BLOCKS_LOST flags. DuplicateBlockCache keys an on-disk B+ tree by source
 * MD5 and packs a length and a count into each long value.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.logging.log4j.Level;

/**
 * Class for doing "diagnostics" on BMFs.
 */
public final class BlockManifestDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestDiagnostics.class);

    // backup length that marks a block as a bad-compression block
    private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;

    /**
     * Prefixed to every log message by ld, and passed to the duplicate cache as the current
     * archive.
     */
    private final long guid;
    private final IBlockManifest bmf;
    /**
     * The only constructor sets this false, so the source-side guards in the setters below do not
     * throw for instances built here.
     */
    private final boolean sourceSide;

    private long numRecords;
    /**
     * Removed records are counted here and are excluded from numBlocks and from every other
     * counter.
     */
    private int numRemoved;
    private long numBlocks;
    private long numValid;
    private long numBytes;

    private int numNegative;
    private long numBadSourceLength;
    private long numBadBackupLength;
    private long numBadDataFilePos;
    /**
     * A block whose backup checksum fails is never restored, so a block adds to at most one of
     * these two counters.
     */
    private long numFailedChecksum; // failed backup data checksum
    private long numFailedRestore; // failed restore to source-block and/or source MD5 mismatch

    /**
     * Ordered by creation, and only filled when trackSequences is set; getSeq searches it front to
     * back.
     */
    private ArrayList<Sequence> list = new ArrayList<Sequence>();

    private boolean dumpToCSV;
    private boolean verifyChecksums;

    private boolean trackSequences;

    /**
     * Reused for every block; init is called before each hash, so no state carries over between
     * blocks.
     */
    private final MD5 md5 = new MD5();

    private ThrottlerManager.ThrottlerInstance throttlerInstance;

    // stats
    private DuplicateBlockCache duplicateBlockCache;

    private RestoreTool restoreTool;
    private final RestoreBlockHandler blockHandler;

    public BlockManifestDiagnostics(long guid, IBlockManifest bmf) {
        this.guid = guid;
        this.bmf = bmf;
        // Shared by every restore call made in diagnoseBlock.
        blockHandler = new RestoreBlockHandler(false, false);
        sourceSide = false;
    }

    public void setDumpToCSV(boolean dumpToCSV) {
        this.dumpToCSV = dumpToCSV;
    }

    public void setVerifyChecksums(boolean verifyChecksums) {
        if (verifyChecksums && sourceSide) throw new RuntimeException(ld("Can't verify block checksums on source-side!"));
        this.verifyChecksums = verifyChecksums;
    }

    public void setTrackSequences(boolean trackSequences) {
        this.trackSequences = trackSequences;
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
        this.throttlerInstance = throttlerInstance;
    }

    private final void throttle() {
        // With no throttler set this is a no-op, so the scan runs at full speed.
        if (throttlerInstance != null) throttlerInstance.throttle();
    }

    public void setDuplicateBlockCache(DuplicateBlockCache duplicateBlockCache) {
        if (sourceSide) throw new RuntimeException(ld("Can't check for duplicate blocks on source-side!"));
        this.duplicateBlockCache = duplicateBlockCache;
        // Each diagnostics run that shares the cache bumps its archive count and zeroes the
        // per-archive counters, while the totals keep accumulating across archives.
        this.duplicateBlockCache.resetArchiveCounts(guid);
        SystemProperties.logMemory("BlockManifestDiagnostics- numBlocks=" + duplicateBlockCache.getNumBlocks(), Level.DEBUG);
    }

    public void setRestoreTool(RestoreTool restoreTool) {
        if (sourceSide) throw new RuntimeException(ld("Can't restore blocks on source-side!"));
        this.restoreTool = restoreTool;
    }

    /**
     * Any IOException from reading the manifest or writing the CSV ends the scan early; it is
     * logged as a warning and not rethrown to the caller.
     */
    public void diagnose() {
        try {
            File path = bmf.getPath();

            String parent;
            // The CSV goes next to the manifest: into the path itself when it is a directory,
            // otherwise into its parent directory.
            if (path.isDirectory()) {
                parent = path.getPath();
            } else {
                parent = path.getParent();
            }
            log.info(ld("Start diagnosing BMF"));
            Stopwatch stopwatch = new Stopwatch();

            FileOutputStream out = null;
            if (dumpToCSV) {
                // The millisecond timestamp in the name keeps repeated runs from overwriting
                // earlier dumps.
                out = new FileOutputStream(parent + "/" + "cpbmf" + "." + System.currentTimeMillis() + ".csv");
                bmf.dumpHeader(null, out);
            }

            this.numRecords = bmf.getNumRecords();

            log.info(ld("numRecords=" + numRecords));

            for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                if (recordNum % 100000 == 0) log.info(ld("... diagnosing BMF " + recordNum));

                BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
                // The record is dumped to the CSV even when diagnoseBlock finds it removed or bad.
                diagnoseBlock(recordNum, block);

                if (dumpToCSV && out != null) {
                    out.write((block.toBMFRecordString() + "\n").getBytes());
                }
                throttle();
            }
            stopwatch.stop();
            // When trackSequences is off the list is empty, so every summary count is zero and
            // only getNumInvalid can mark the run.
            Summary s = getSequenceSummary();

            String status = "";
            if (getNumInvalid() > 0) status += " INVALID";
            // numSkipsUp counts sequences with more than two blocks, so a single such sequence is
            // still accepted. Example: invalid blocks plus lost blocks give " PROBLEM ( INVALID
            // BLOCKS_LOST)".
            if (s.numOutOfOrder > 0 || s.numSkipsUp > 1) status += " SUSPECT";
            if (s.numBlocksLost > 0) status += " BLOCKS_LOST";

            if ("".equals(status)) status = " PASSED";
            else status = " PROBLEM (" + status + ")";

            log.info(ld("DONE diagnosing BMF! " + stopwatch + " *" + status + ", " + this + "; " + bmf));

            if (duplicateBlockCache != null) duplicateBlockCache.logStats();

            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            DebugException d = new DebugException("Exception diagnosing BMF! bmf=" + bmf + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    private void diagnoseBlock(long recordNum, BlockRecord block) throws IOException {
        long blockNumber = block.getBlockNumber();

        // Returns before numBlocks is incremented, so removed records never reach confirmation,
        // sequences or checksums.
        if (block.isRemoved()) {
            numRemoved++;
            return;
        }
        numBlocks++;

        try {
            // confirmBlock throws exceptions in the case of bad block
            BlockConfirmation.confirmBlock(block, recordNum, bmf.getPath());

            // Only blocks that pass confirmation go to the duplicate cache, so malformed lengths
            // never enter the index.
            if (block instanceof BackupBlock && duplicateBlockCache != null) {
                duplicateBlockCache.addBlock((BackupBlock) block);
            }
        } catch (BlockConfirmation.BadBlock badBlock) {
            switch (badBlock.getReason()) {
                case BAD_BLOCK_NUM:
                    numNegative++;
                    break;
                case BAD_SOURCE_LENGTH:
                    numBadSourceLength++;
                    break;
                case BAD_BACKUP_LENGTH:
                    numBadBackupLength++;
                    break;
                case BAD_BACKUP_POSITION:
                    numBadDataFilePos++;
                    break;
            }
            // can't really do anything else with it
            return;
        }

        // Counts blocks that pass confirmation; later checksum or restore failures are counted
        // separately, so such a block adds to both numValid and getNumInvalid.
        numValid++;

        if (trackSequences) {
            Sequence s = getSeq(blockNumber);
            s.add(block);
        }

        // BYTES and CHECKSUMS
        if (block instanceof BackupBlock) {

            BackupBlock bb = (BackupBlock) block;
            numBytes += bb.getBackupLength();

            /*
                SOURCE-SIDE: verifyChecksums==false, restoreTool==null
             */
            if (!sourceSide && (verifyChecksums || restoreTool != null) && bmf instanceof MultiBlockArchive) {
                // Stored data can only be read through a MultiBlockArchive; for any other manifest
                // both checks are silently skipped.
                BackupData backupData = ((MultiBlockArchive) bmf).getBackupData(bb.getBlockNumber());

                // CHECKSUMS of BACKUP DATA
                boolean backupChecksumFailed = false;
                if (verifyChecksums) {

                    ByteBuffer data = backupData.getDataBuffer();

                    md5.init();
                    md5.update(data);
                    // Compares the stored backup checksum with the MD5 of the stored bytes as they
                    // are, before any restore.
                    if (!bb.getBackupChecksum().equals(md5.getValue())) {
                        log.info(ld("WARNING> BLOCK CHECKSUM FAILED! " + block));
                        numFailedChecksum++;
                        backupChecksumFailed = true;
                    }
                }

                // RESTORE source-block and checksum
                if (restoreTool != null && !backupChecksumFailed) {
                    try {
                        ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, blockHandler, false);
                        MD5Value computedSourceStrongChecksum = restoreTool.getSourceBlockMd5(restoredData);

                        // The restored bytes are hashed and compared with the source checksum
                        // recorded for the block, which checks the whole decode path end to end.
                        if (!bb.getSourceStrongChecksum().equals(computedSourceStrongChecksum.array())) {
                            log.info(ld("WARNING> BLOCK RESTORE CHECKSUM FAILED! " + block));
                            numFailedRestore++;
                        }
                    } catch (BlockChecksumFailedException e) {
                        log.info(ld("WARNING> BLOCK RESTORE CHECKSUM ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    } catch (CompressionIOException e) {
                        log.info(ld("WARNING> BLOCK RESTORE COMPRESSION ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    } catch (CryptoException e) {
                        log.info(ld("WARNING> BLOCK RESTORE CRYPTO ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    }
                }
            }
        }
    }

    public long getNumInvalid() {
        // Sums every failure category; removed records are not included.
        return numNegative + numBadSourceLength + numBadBackupLength + numBadDataFilePos + numFailedChecksum + numFailedRestore;
    }

    public long getNumFailedChecksum() {
        return numFailedChecksum;
    }

    public long getNumFailedRestore() {
        return numFailedRestore;
    }

    /**
     * Linear search, so the cost grows with the number of sequences. Example: for a sequence
     * spanning 10..50, block 120 joins it because 120 > 10 and 120 < 150, whereas block 10 or 200
     * starts a new one.
     */
    private final Sequence getSeq(long blockNumber) {
        Sequence s;
        for (int i = 0; i < list.size(); i++) {
            s = list.get(i);

            // a block up to 100 past the end of a sequence still belongs to it
            if (blockNumber > s.start && blockNumber < s.end + 100) {
                return s;
            }
        }

        s = new Sequence();
        if (list.size() > 0) {
            Sequence prev = list.get(list.size() - 1);
            // The gap is measured from the end of the most recently created sequence, not the one
            // nearest in number, and it can be negative. Example: previous end 500 and block 120
            // give gap -380.
            long seqGap = blockNumber - prev.end;
            s.gap = seqGap;
        }
        list.add(s);

        return s;
    }

    /**
     * A run of roughly ascending block numbers. The first block sets start and end, and later
     * blocks either extend end or count as out of order.
     */
    final class Sequence {

        /**
         * Distance from the previous sequence's end at creation time, filled in by getSeq.
         */
        private long gap;
        private long start;
        private long end;
        private long numBlocks;
        private long numHoles;
        private long numOutOfOrder;
        private long largestGap;

        // backup-side only
        private long numBadCompression;
        /**
         * Overwritten by every added block's data-file end, so each check compares against the
         * previously added block.
         */
        private long maxDataFilePos;
        private long numInExistingDataFileRange;

        public Sequence() {
            // -1 marks an empty sequence; the first add replaces it with the block number.
            this.start = -1;
        }

        void add(BlockRecord block) {
            long blockNumber = block.getBlockNumber();

            if (start == -1) {
                this.start = blockNumber;
                this.end = blockNumber;
            } else {
                if (blockNumber <= start) {
                    throw new RuntimeException(ld("Invalid blockNumber being added to Sequence!"));
                }
                if (blockNumber > end) {
                    // Counts the missing numbers between the old end and this block. Example: end
                    // 50 and block 54 give gap 3 (51, 52, 53), which adds 3 to numHoles, and end
                    // becomes 54.
                    long gap = (blockNumber - 1) - end;
                    if (gap > largestGap) largestGap = gap;
                    this.numHoles += gap;
                    this.end = blockNumber;
                } else {
                    // A block at or below end but above start fills an earlier spot, so it is
                    // counted out of order and does not reduce numHoles.
                    this.numOutOfOrder++;
                }
            }

            this.numBlocks++;

            // backup-side only
            if (block instanceof BackupBlock) {
                BackupBlock bb = (BackupBlock) block;
                long backupLength = bb.getBackupLength();
                long backupPos = bb.getBdfPosition();
                // This local end is the block's end offset in the data file and shadows the
                // sequence's end field.
                long end = backupPos + backupLength;

                // Skipped for the first block (maxDataFilePos still 0) and for any block at
                // position 256. Otherwise a block ending at or before the previous block's end is
                // flagged. Example: previous end 9000 and a block at 4000 of length 3000 (end
                // 7000) is counted.
                if (maxDataFilePos > 0L && backupPos != 256L && end <= maxDataFilePos) {
                    log.info(ld("WARNING> INVALID data file position within previous range! end=" + end + ", maxDataFilePos=" + maxDataFilePos + ", " +
                                block));
                    numInExistingDataFileRange++;
                }

                maxDataFilePos = end;

                // Exact match only; any other backup length is not counted.
                if (backupLength == BAD_BLOCK_BACKUP_LENGTH) {
                    log.info(ld("WARNING> BAD COMPRESSION block! " + block));
                    numBadCompression++;
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Sequence[");
            buffer.append("gap = ").append(gap);
            buffer.append(", start = ").append(start);
            buffer.append(", end = ").append(end);
            buffer.append(", numBlocks = ").append(numBlocks);
            buffer.append(", numHoles = ").append(numHoles);
            buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
            buffer.append(", largestGap = ").append(largestGap);

            if (!sourceSide) {
                buffer.append(", numBadCompression = ").append(numBadCompression);
                buffer.append(", maxDataFilePos = ").append(maxDataFilePos);
                buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
            }

            buffer.append("]");
            return buffer.toString();
        }
    }

    public Summary getSequenceSummary() {
        // Built fresh on each call, so it reflects the list as it stands at that moment.
        return new Summary();
    }

    public final class Summary {

        public long numSequences;
        public long numBlocks;
        public long numHoles;
        public long numOutOfOrder;

        // backup-side only
        public long numBadCompression;
        public long numInExistingDataFileRange;

        public long numSkipsUp;
        public long numBlocksLost;

        Summary() {
            this.numSequences = list.size();

            // Tracks the end of the last sequence that started beyond the previous accepted end.
            long currentEnd = -1L;
            for (Sequence s : list) {
                Summary.this.numBlocks += s.numBlocks;
                Summary.this.numHoles += s.numHoles;
                Summary.this.numOutOfOrder += s.numOutOfOrder;
                Summary.this.numBadCompression += s.numBadCompression;
                Summary.this.numInExistingDataFileRange += s.numInExistingDataFileRange;

                // Counts every sequence holding more than two blocks, not only those after an
                // upward jump.
                if (s.numBlocks > 2) Summary.this.numSkipsUp++;
                // A sequence starting at or before currentEnd overlaps earlier numbers, so all of
                // its blocks are counted as lost. Example: runs 0..100, 500..600 and 200..300 in
                // that order; the third starts at 200, which is not past 600, so its blocks are
                // added to numBlocksLost.
                if (s.start > currentEnd) {
                    currentEnd = s.end;
                } else {
                    Summary.this.numBlocksLost += s.numBlocks;
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Summary[");
            buffer.append("numSequences = ").append(numSequences);
            buffer.append(", numBlocks = ").append(numBlocks);
            buffer.append(", numHoles = ").append(numHoles);
            buffer.append(", numOutOfOrder = ").append(numOutOfOrder);

            if (!sourceSide) {
                buffer.append(", numBadCompression = ").append(numBadCompression);
                buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
            }

            buffer.append(", numSkipsUp = ").append(numSkipsUp);
            buffer.append(", numBlocksLost = ").append(numBlocksLost);
            buffer.append("]");
            return buffer.toString();
        }
    }

    private final String ld(String msg) {
        // Example: guid 42 gives "BMF:Diagnostics: 42; " followed by the message.
        return "BMF:Diagnostics: " + guid + "; " + msg;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockManifestDiagnostics[");
        buffer.append("guid = ").append(guid);
        buffer.append(", numRecords = ").append(numRecords);
        buffer.append(", numBlocks = ").append(numBlocks);
        buffer.append(", numValid = ").append(numValid);
        if (!sourceSide) {
            buffer.append(", numBytes = ").append(numBytes);
        }
        buffer.append(", numInvalid = ").append(getNumInvalid());
        buffer.append(", numRemoved = ").append(numRemoved);
        buffer.append(", numNegative = ").append(numNegative);
        buffer.append(", numBadSourceLength = ").append(numBadSourceLength);

        if (!sourceSide) {
            buffer.append(", numBadBackupLength = ").append(numBadBackupLength);
            buffer.append(", numBadDataFilePos = ").append(numBadDataFilePos);
            if (verifyChecksums) {
                buffer.append(", numFailedChecksum = ").append(numFailedChecksum);
            }
            if (restoreTool != null) {
                buffer.append(", numFailedRestore = ").append(numFailedRestore);
            }
        }

        // Computes a new Summary every time the object is printed.
        buffer.append(", Sequences: ").append(getSequenceSummary());

        // Per-sequence detail is appended only at trace level, because the list can be long.
        if (log.isTraceEnabled()) {
            for (Sequence s : list) {
                buffer.append("\n").append(s);
            }
        }
        buffer.append("]");
        return buffer.toString();
    }


    /**
     * Counts duplicate blocks across one or more archives by source MD5, keeping totals for the
     * whole run and counters for the current archive.
     */
    public static final class DuplicateBlockCache {

        private final BplusTreeIndexFile fileIdIndex;

        private long totalBlocks;
        private long totalBytes;
        /**
         * Counts distinct keys written to the index, along with the backup bytes of their first
         * occurrences.
         */
        private long indexBlocks;
        private long indexBytes;
        private long totalDuplicateBlocks;
        private long totalDuplicateBytes;
        private long currentGuid;
        private short archiveCount;
        private int archiveBlocks;
        private long archiveBytes;
        private int archiveDuplicateBlocks;
        private long archiveDuplicateBytes;

        private final BlockSizeTable blockSizes;
        private final BlockSizeTable duplicateBlockSizes;

        public DuplicateBlockCache() throws IOException {
            final String indexFile = "block.index";
            File f = new File(indexFile);
            // The index file is relative to the working directory and is deleted first, so every
            // cache starts empty and overwrites an earlier run's index.
            f.delete();
            log.info("DuplicateBlockCache: INIT " + f.getAbsolutePath());

            fileIdIndex = new BplusTreeIndexFile(indexFile, 16, null);
            fileIdIndex.open();

            blockSizes = new BlockSizeTable();
            duplicateBlockSizes = new BlockSizeTable();
        }

        public void resetArchiveCounts(long currentGuid) {
            this.currentGuid = currentGuid;
            this.archiveCount++;

            archiveBlocks = 0;
            archiveBytes = 0;
            archiveDuplicateBlocks = 0;
            archiveDuplicateBytes = 0;
        }

        public final void addBlock(BackupBlock block) throws IOException {
            archiveBlocks++;
            totalBlocks++;

            int backupLen = block.getBackupLength();

            archiveBytes += backupLen;
            totalBytes += backupLen;

            // Every block is tallied by size, but only blocks whose source length is exactly 4,
            // 32, 128 or 512 KiB go on to the index lookup.
            boolean commonSize = blockSizes.addToBlockSizes(block);
            if (!commonSize) {
                return;
            }

            final MD5Value key = block.getSourceStrongChecksum();


            // If the key is not there, add it -> "set len"
            long value;
            if (!fileIdIndex.containsKey(key)) {
                // A new key stores this block's backup length in the high 32 bits and a count of
                // zero, which becomes one below.
                value = setLen(backupLen);
                indexBlocks++;
                indexBytes += backupLen;
            }
            // If the key is in the index, read the existing value
            else {
                // Repeat keys keep the length from the first occurrence; only the count changes.
                value = fileIdIndex.getPosition(key);

                duplicateBlockSizes.addToBlockSizes(block);

                // increment duplicate block stats
                archiveDuplicateBlocks++;
                archiveDuplicateBytes += backupLen;
                totalDuplicateBlocks++;
                totalDuplicateBytes += backupLen;
            }

            // increment the count from the existing value and set
            value = incrementCount(value);
            // Example: the first 4096-byte block stores 4096 << 32 | 1, and a second block with
            // the same MD5 rewrites it as 4096 << 32 | 2.
            fileIdIndex.set(key, value);
        }

        /**
         * Returns the number of distinct indexed keys, not the total blocks seen.
         */
        public final long getNumBlocks() {
            return indexBlocks;
        }

        public void logStats() {
            log.info("= DUPLICATE BLOCK STATS: "
                     + "totalBlocks=" + totalBlocks + ", totalBytes=" + totalBytes + ", indexBlocks=" + indexBlocks
                     + ", indexBytes=" + indexBytes + ", totalDuplicateBlocks=" + totalDuplicateBlocks + ", totalDuplicateBytes=" + totalDuplicateBytes
                     + ", archiveCount=" + archiveCount + ", currentGuid=" + currentGuid
                     + ", archiveBlocks=" + archiveBlocks + ", archiveBytes=" + archiveBytes + ", archiveDuplicateBlocks=" + archiveDuplicateBlocks
                     + ", archiveDuplicateBytes=" + archiveDuplicateBytes
            );

            log.info("BLOCK SIZES:");
            blockSizes.logInfo();
            log.info("DUPLICATE BLOCK SIZES:");
            duplicateBlockSizes.logInfo();
        }
    }

    /**
     * Buckets blocks by exact source length and records, per bucket, how many blocks fell in and
     * the sum of their backup lengths.
     */
    private static final class BlockSizeTable {

        private static enum BlockSize {
            kb4(4 * 1024),
            kb8(8 * 1024),
            kb32(32 * 1024),
            kb64(64 * 1024),
            kb128(128 * 1024),
            kb256(256 * 1024),
            kb512(512 * 1024),
            /**
             * The size of other is never compared; any length that matches no other entry falls
             * into it.
             */
            other(Integer.MAX_VALUE);

            private final int size;

            BlockSize(int size) {
                this.size = size;
            }
        }

        /**
         * Indexed by enum ordinal, so each BlockSize value maps to exactly one bucket.
         */
        private final BlockSizeBucket[] blockSizes;

        private BlockSizeTable() {
            BlockSize[] values = BlockSize.values();
            blockSizes = new BlockSizeBucket[values.length];

            for (BlockSize blockSize : values) {
                blockSizes[blockSize.ordinal()] = new BlockSizeBucket(blockSize);
            }
        }

        private boolean addToBlockSizes(BackupBlock block) {
            // True only for 4, 32, 128 and 512 KiB; 8, 64 and 256 KiB and other lengths are
            // bucketed but reported as not common. Example: source length 32768 with backup length
            // 9000 adds 1 to kb32's num and 9000 to its total, then returns true.
            boolean commonSize = false;
            int len = block.getSourceLength();
            if (len == BlockSize.kb4.size) {
                addToBlockSizes(BlockSize.kb4, block);
                commonSize = true;

            } else if (len == BlockSize.kb8.size) {
                addToBlockSizes(BlockSize.kb8, block);

            } else if (len == BlockSize.kb32.size) {
                addToBlockSizes(BlockSize.kb32, block);
                commonSize = true;

            } else if (len == BlockSize.kb64.size) {
                addToBlockSizes(BlockSize.kb64, block);

            } else if (len == BlockSize.kb128.size) {
                addToBlockSizes(BlockSize.kb128, block);
                commonSize = true;

            } else if (len == BlockSize.kb256.size) {
                addToBlockSizes(BlockSize.kb256, block);

            } else if (len == BlockSize.kb512.size) {
                addToBlockSizes(BlockSize.kb512, block);
                commonSize = true;

            } else {
                addToBlockSizes(BlockSize.other, block);
            }
            return commonSize;
        }

        private void addToBlockSizes(BlockSize bucketSize, BackupBlock block) {
            BlockSizeBucket bucket = blockSizes[bucketSize.ordinal()];

            bucket.num++;
            // Totals backup (stored) bytes even though the bucket is chosen by source length.
            bucket.total += block.getBackupLength();
        }

        private void logInfo() {
            for (int i = 0; i < blockSizes.length; i++) {
                BlockSizeBucket bucket = blockSizes[i];
                log.info(bucket.blockSize + ", " + bucket.num + ", " + bucket.total);
            }
        }

        private final class BlockSizeBucket {
            private final BlockSize blockSize;
            private int num;
            private long total;

            public BlockSizeBucket(BlockSize blockSize) {
                this.blockSize = blockSize;
            }

            @Override
            public String toString() {
                return "BlockSizeBucket [" +
                       blockSize +
                       ", num=" + num +
                       ", total=" + total + "]";
            }
        }
    }

    private static long incrementCount(long value) {
        int count = getCount(value);
        count++;

        // clear out the low 32 bits and set them to the new count
        value = (value & 0xFFFFFFFF00000000L) | count;

        return value;
    }

    private static int getCount(long value) {
        // Returns the low 32 bits, where the occurrence count is kept.
        return (int) (value & 0xFFFFFFFFL);
    }

    private static long setLen(int len) {
        // Masking treats len as unsigned before it is shifted into the high 32 bits, so a negative
        // int does not sign-extend.
        return (len & 0xFFFFFFFFL) << 32;
    }

    /**
     * Fills a Trove map with 40 million 16-byte MD5Value keys and prints memory details every
     * 100000 insertions; each key holds i in its first four bytes, big-endian, and zeros after
     * that.
     */
    public static void main(String[] args) {
        int num = 40000000;
        float loadFactor = 0.99f;
        TObjectLongHashMap<MD5Value> cache = new TObjectLongHashMap<MD5Value>(num, loadFactor);
        for (int i = 0; i < num; i++) {
            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.putInt(i);
            cache.put(new MD5Value(buf.array()), i);
            if (i % 100000 == 0) System.out.println("  " + i + ", " + SystemProperties.getMemoryDetails());
        }
    }

}
