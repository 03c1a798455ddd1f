package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

/**
 * This procedure verifies blocks. It is up to the client code to feed it from the backup selection index files or
 * full-index file block lists, whichever model the client manifest is working with.
 * <p/>
 * Two sets of caches are kept: the overall caches of all good and bad blocks seen so far, and the good and bad blocks
 * of the current verify, so that the results of the last verify are still available when the overall caches get
 * cleared or shrunk.
 */
public final class VerifyBlocksProcedure implements TLongProcedure {

    private static final Logger log = LoggerFactory.getLogger(VerifyBlocksProcedure.class);

    /**
     * Caches shrink once over 500,000 entries down to about 400,000, so each shrink drops roughly
     * 100,000 at once instead of on every put.
     */
    private static final int MAX_NUM_BLOCKS = 500000;
    private static final int INITIAL_CAP_GOOD = 100000;
    private static final int INITIAL_CAP_BAD = 100;
    private static final int THRESHOLD = 400000;

    private final boolean isBackupTarget;

    private final GoodCache goodBlocksCache;
    private final BadCache badBlocksCache;

    private final ClientManifest2 manifest;
    private final IMultiBlockManifest bmf;

    private final GoodCache myGoodBlocks;
    private final BadCache myBadBlocks;

    private Exception e;

    private final Control control;

    private boolean commit;

    /**
     * A load factor of exactly zero selects the default of 0.8; any other value is passed to the
     * Trove maps as given.
     */
    public VerifyBlocksProcedure(boolean isBackupTarget, ClientManifest2 manifest, Control control,
            float blockCacheLoadFactor) {
        if (blockCacheLoadFactor == 0f) {
            // default load factor
            blockCacheLoadFactor = 0.8f;
        }

        this.isBackupTarget = isBackupTarget;
        this.control = control;
        this.manifest = manifest;
        this.bmf = manifest.getBlockManifest();

        this.goodBlocksCache =
            new GoodCache("AllGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        this.badBlocksCache = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);

        this.myGoodBlocks = new GoodCache("MyGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        this.myBadBlocks = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);
    }

    /**
     * Reset my blocks and the overall caches.
     */
    public void reset() {
        // -1 means no presize; commit is turned off so no removals are logged until resetMyBlocks
        // is called again with true.
        resetMyBlocks(false, -1);
        goodBlocksCache.clear();
        badBlocksCache.clear();
    }

    /**
     * Reset my blocks
     */
    public void resetMyBlocks(boolean commit, int numBlocks) {
        this.myGoodBlocks.clear();
        if (numBlocks > 0) {
            this.myGoodBlocks.ensureCapacity(numBlocks);
        }
        this.myBadBlocks.clear();
        e = null;
        this.commit = commit;
    }

    /**
     * Return my good blocks
     */
    public TLongObjectHashMap<byte[]> getMyGoodBlocks() {
        return myGoodBlocks;
    }

    /**
     * Return number of blocks in the bad blocks cache.
     */
    public int getNumBadBlocks() {
        return badBlocksCache.size();
    }

    /**
     * Return my bad blocks
     */
    public TLongHashSet getMyBadBlocks() {
        return myBadBlocks;
    }

    /**
     * Get exception, null if no exception executing last input.
     */
    public Exception getException() {
        return e;
    }

    /**
     * Check blocks and store in bad and good index separately - to be picked up later
     */
    public boolean execute(long blockNumber) {

        try {
            control.check();

            // already known good block, copy it into my good blocks
            if (goodBlocksCache.contains(blockNumber)) {
                myGoodBlocks.put(blockNumber, goodBlocksCache.get(blockNumber));
                return true;
            }

            // already known bad block
            if (badBlocksCache.contains(blockNumber)) {
                myBadBlocks.add(blockNumber);
                return true;
            }

            BlockRecord block = null;

            if (bmf instanceof MultiBlockArchive) {
                block = ((MultiBlockArchive) bmf).getBackupBlock(blockNumber);
            } else {
                // use the appropriate block manifest getter to get a block
                // record (base version)
                block = bmf.getBlockRecordIndex(blockNumber);
            }

            // the block is a good block if it exists and is not removed
            if (block != null && !block.isRemoved()) {
                byte[] sourceMd5 = null;
                // Only BackupBlock records carry a source checksum; other records are stored as
                // good with a null checksum.
                if (block instanceof BackupBlock) {
                    sourceMd5 = ((BackupBlock) block).getSourceStrongChecksum().array();
                }
                addGoodBlock(blockNumber, sourceMd5);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("BLOCK INVALID! Null or removed! blockNumber=" + blockNumber + ", block=" +
                            block + ", " + manifest);
                }

                // Removals are written to the transaction log only when committing and not on a
                // backup target.
                if (commit && !isBackupTarget) {
                    // record the block removal in the transaction log
                    manifest.getTxLog().commitTransaction(
                        new BlockRemoved(System.currentTimeMillis(), blockNumber));
                }

                addBadBlock(blockNumber);
            }
            return true;
        } catch (Exception e) {
            this.e = e;
            return false;
        }
    }

    /**
     * Add a good block number to the 'good blocks' list.
     */
    private void addGoodBlock(long blockNumber, byte[] sourceMd5) {
        // Goes through GoodCache.put, which may shrink the overall cache first; my good blocks can
        // shrink the same way.
        goodBlocksCache.put(blockNumber, sourceMd5);
        myGoodBlocks.put(blockNumber, sourceMd5);

    }

    /**
     * Add a bad block number to the 'bad blocks' list.
     */
    private void addBadBlock(long blockNumber) {
        badBlocksCache.add(blockNumber);
        myBadBlocks.add(blockNumber);
    }

    /**
     * Debug
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("VerifyBlocksProcedure[");
        buffer.append("isBackupTarget = ").append(isBackupTarget);
        buffer.append(", #goodBlocks = ").append(goodBlocksCache.size());
        buffer.append(", #myGoodBlocks = ").append(myGoodBlocks.size());
        buffer.append(", #badBlocks = ").append(badBlocksCache.size());
        buffer.append(", #myBadBlocks = ").append(myBadBlocks.size());
        buffer.append(", e = ").append(e);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Good blocks cache with a maximum size. Once over the maximum, it is shrunk to about the threshold by dropping the
     * first entries in iteration order. This is used instead of a more complicated LRU.
     */
    private final class GoodCache extends TLongObjectHashMap<byte[]> {

        private final String name;

        public GoodCache(String name, int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
            this.name = name;
        }

        @Override
        public byte[] put(long key, byte[] value) {
            // Shrinking runs before insertion, so the cache can reach MAX_NUM_BLOCKS + 1 entries
            // before it is trimmed.
            checkCapacity();
            return super.put(key, value);
        }

        /**
         * Shrink the cache if it has grown over the maximum size.
         */
        private void checkCapacity() {
            if (size() > MAX_NUM_BLOCKS) {
                final int numToRemove = size() - THRESHOLD;

                if (log.isTraceEnabled()) {
                    log.trace("VPB:: Shrinking " + name + " - size=" + size() +
                            ", numToRemove=" + numToRemove + ", THRESHOLD=" + THRESHOLD);
                }

                retainEntries(new TLongObjectProcedure<byte[]>() {
                    private int count;

                    public boolean execute(long a, byte[] b) {
                        // Keeps an entry when its index is above numToRemove, so numToRemove + 1
                        // entries are dropped. Example: size 500,001 gives numToRemove 100,001 and
                        // leaves 399,999.
                        return count++ > numToRemove;
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Done shrinking " + name + " - size=" + size());
                }

            }
        }

    }

    /**
     * Guard bad blocks cache to ensure proper maximum size.
     */
    private final class BadCache extends TLongHashSet {
        public BadCache(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        @Override
        public boolean add(long val) {
            // Once full, further bad blocks are silently dropped and add returns false; nothing is
            // evicted.
            if (size() < MAX_NUM_BLOCKS) {
                return super.add(val);
            }
            return false;
        }
    }

}
