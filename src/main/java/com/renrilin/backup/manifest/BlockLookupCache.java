/*
 * Finds an existing block whose weak checksum, strong MD5 checksum and source length all match a
 * new block, and returns its block number or BLOCK_NOT_FOUND. A weak index maps weak checksums to
 * candidate values; it is built lazily on first use, either by loading the persist file or by
 * scanning every record the delegate reports. Candidates are confirmed against a bounded strong
 * cache of block number to size and MD5, and misses there are filled from the delegate. The public
 * methods are synchronized and share both caches. close persists a built weak index and then
 * empties both caches, so the next query rebuilds it, loading that file once if persisting
 * succeeded.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LongArray;
import com.renrilin.utils.Stopwatch;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BlockLookupCache {

    private static final Logger log = LoggerFactory.getLogger(BlockLookupCache.class);

    /**
     * Callers compare with "> BLOCK_NOT_FOUND", so any block number of zero or more counts as
     * found and any negative value counts as a miss.
     */
    public static final long BLOCK_NOT_FOUND = -1;

    /**
     * These values are used by the one-argument constructor, and weakMaxStartCapacity caps the
     * initial weak index capacity in buildIndex.
     */
    public interface Defaults {
        float weakLoadFactor = 0.80f;
        float strongLoadFactor = 0.80f;
        int strongMaxSize = 30000;
        long weakMaxStartCapacity = 2500000;
    }

    /**
     * Extension of the legacy persist file.
     */
    private final static String OLD_PERSIST_EXT = ".prst";

    public final static String PERSIST_EXT = ".blc";

    private final IBlockLookupCacheDelegate delegate;
    private final WeakCache weakCache;
    private final StrongCache strongCache;

    public BlockLookupCache(IBlockLookupCacheDelegate delegate) {
        this(delegate, Defaults.weakLoadFactor, Defaults.strongLoadFactor, Defaults.strongMaxSize);
    }

    /**
     * Removes the legacy persist file and clamps both load factors; neither cache reads any data
     * here, so the first query pays the cost of building the weak index.
     */
    public BlockLookupCache(IBlockLookupCacheDelegate delegate, float weakCacheLoadFactor, float strongCacheLoadFactor, int strongCacheMaxSize) {
        this.delegate = delegate;
        File basePath = this.delegate.getPath();
        // delete the legacy prst file if it exists
        File old = new File(getWeakCachePath(basePath, OLD_PERSIST_EXT));
        if (old.exists()) {
            if (!old.delete()) {
                log.warn("Deleting legacy cache failed, file={}", old);
            }
        }
        weakCacheLoadFactor = validLF(weakCacheLoadFactor);
        strongCacheLoadFactor = validLF(strongCacheLoadFactor);
        String path = getWeakCachePath(basePath, PERSIST_EXT);
        this.weakCache = new WeakCache(path, weakCacheLoadFactor);
        this.strongCache = new StrongCache(strongCacheLoadFactor, strongCacheMaxSize);
        log.info("BLC:: BlockLookupCache constructed - path=" + path + ", weakCacheLoadFactor=" + weakCacheLoadFactor + ", strongCacheLoadFactor=" + strongCacheLoadFactor + ", strongCacheMaxSize=" + strongCacheMaxSize);
    }

    /**
     * Clamps into [0.1, 0.95], so 0.05 becomes 0.1, 1.2 becomes 0.95 and 0.8 is kept.
     */
    private float validLF(float loadFactor) {
        if (loadFactor < .1) {
            loadFactor = .1f;
        } else if (loadFactor > .95f) {
            loadFactor = .95f;
        }
        return loadFactor;
    }

    /**
     * A directory base gets a fixed file name inside it, so "out" plus ".blc" gives
     * "out/cpbmf.blc"; a file base gets the extension appended, so "x.bmf" gives "x.bmf.blc".
     */
    private static String getWeakCachePath(File base, String ext) {
        String path;
        if (base.isDirectory()) {
            path = base + "/" + "cpbmf" + ext;
        } else {
            path = base + ext;
        }
        return path;
    }

    /**
     * Only removes the persist file and marks it not persisted, so the next build scans the
     * delegate's records; the in-memory index is left as it is.
     */
    public final void delete() {
        weakCache.delete();
    }

    /**
     * Persists the weak index only if it was built, then drops both caches; a later query rebuilds
     * the weak index from the file just written.
     */
    public final void close() {
        weakCache.close();
        strongCache.clear();
    }

    /**
     * Unlike close this writes nothing, and it leaves the persisted flag as it was, so the next
     * build may still load an earlier persist file.
     */
    public final synchronized void clear() {
        weakCache.clear();
        strongCache.clear();
    }

    /**
     * The strong cache always receives the block, but the weak index is only updated when it is
     * already built; otherwise the next build has to find the block through the delegate's
     * records.
     */
    public final synchronized void addToCache(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value strongChecksum) {
        weakCache.addToIndex(blockNumber, sourceWeakChecksum, sourceLength, strongChecksum);
        strongCache.addToCache(blockNumber, sourceLength, strongChecksum);
    }

    public final synchronized WeakIndex getWeakIndex() throws IOException {
        try {
            return weakCache.getIndex();
        } catch (IOException e) {
            // Lets the delegate check its open state before the original IOException is rethrown.
            delegate.checkOpen();
            throw e;
        }
    }

    public final synchronized boolean containsWeak(int weakChecksum, int blockSize) throws IOException {
        try {
            return weakCache.containsWeak(weakChecksum, blockSize);
        } catch (IOException e) {
            delegate.checkOpen();
            throw e;
        }
    }

    /**
     * Bulk load existing blocks into the strong cache.
     * @return number loaded
     */
    public final synchronized int loadExistingBlocks(long[] blockList, int index, int numToLoad) throws IOException {
        // build the weak
        weakCache.buildIndex();
        Stopwatch st = new Stopwatch();
        // Prepare the strong cache for the number we pass in, then get the existing blocks
        strongCache.initSeeding(numToLoad);
        int numLoaded = 0;
        // Loads from index until numToLoad entries are visited or the array ends, so a length of
        // 10 with index 8 and numToLoad 5 loads 2. numLoaded counts every number visited,
        // including ones for which the delegate has no live block.
        for (int i = index; i < blockList.length; i++) {
            long blockNumber = blockList[i];
            getExistingBlock(blockNumber);
            numLoaded++;
            if (numLoaded >= numToLoad) {
                break;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("BLC:: Done loading existing blocks. time(ms)=" + st.stop() + ", #existingBlocks=" + blockList.length + ", index=" + index + ", numToLoad=" + numToLoad + ", numLoaded=" + numLoaded + ", " + this);
        }
        return numLoaded;
    }

    /**
     * Returns the block number of a matching existing block (if any) or -1 for a miss.
     * Note: This should NOT perform any data integrity checks, but just search.
     */
    public final synchronized long getMatchingBlock(int weakChecksum, MD5Value strongChecksum, int blockSourceLen) throws IOException {
        try {
            // The value is either a single Long for one candidate or a LongArray for several, and
            // both forms are handled below.
            Object o = weakCache.getValues(weakChecksum);
            if (o != null) {
                long blockNum;
                if (o instanceof Long) {
                    blockNum = findBlock((Long)o, strongChecksum, blockSourceLen);
                    // The first candidate confirmed by findBlock wins, and the remaining ones are
                    // not checked.
                    if (blockNum > BLOCK_NOT_FOUND) {
                        return blockNum;
                    }
                } else {
                    long[] values = ((LongArray) o).values();
                    for (int i = 0; i < values.length; i++) {
                        blockNum = findBlock(values[i], strongChecksum, blockSourceLen);
                        if (blockNum > BLOCK_NOT_FOUND) {
                            return blockNum;
                        }
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Weak hit but no block found - weakChecksum=" + weakChecksum + ", values(s)=" + o);
                }
            }
            return BLOCK_NOT_FOUND;
        } catch (IOException e) {
            delegate.checkOpen();
            throw e;
        }
    }

    private long findBlock(long value, MD5Value strongChecksum, int blockSourceLen) throws IOException {
        // The packed weak-index value is turned into a block number for this length and checksum.
        // The block is then fetched through the strong cache or the delegate, and its MD5 and size
        // are compared, so a weak checksum collision is not returned as a match.
        long blockNum = WeakIndex.getBlockNumberFromValue(value, blockSourceLen, strongChecksum);
        if (blockNum > BLOCK_NOT_FOUND) {
            ExistingBlock cachedBlock = getExistingBlock(blockNum);
            if (cachedBlock != null && strongChecksum.equals(cachedBlock.strongChecksum) && blockSourceLen == cachedBlock.blockSize) {
                return blockNum;
            }
        }
        return BLOCK_NOT_FOUND;
    }

    /**
     * Fetches the existing block from the cache or from the backup manifest file if missed in the cache.
     */
    public final synchronized ExistingBlock getExistingBlock(long blockNum) throws IOException {
        // Returns null for a negative number, for a block the delegate does not return, and for a
        // removed block; only live blocks are added to the strong cache.
        ExistingBlock cachedBlock = null;
        if (blockNum > BLOCK_NOT_FOUND) {
            cachedBlock = strongCache.get(blockNum);
            if (cachedBlock == null) {
                SourceBlock block = delegate.getSourceBlock(blockNum);
                if (block != null && !block.isRemoved()) {
                    cachedBlock = strongCache.addToCache(blockNum, block.getSourceLength(), block.getSourceStrongChecksum());
                }
            }
        } else {
            log.warn("BLC:: Negative block number! - blockNum=" + blockNum);
        }
        return cachedBlock;
    }

    /**
     * The strong cache keeps only the 20-byte serialized form keyed by block number, so each cache
     * read builds a new instance.
     */
    public static final class ExistingBlock {
        public final long blockNumber;
        public final int blockSize;
        public final MD5Value strongChecksum;

        public ExistingBlock(long blockNumber, int blockSize, MD5Value strongChecksum) {
            this.blockNumber = blockNumber;
            this.blockSize = blockSize;
            this.strongChecksum = strongChecksum;
        }

        /**
         * Reads a 4-byte int in ByteBuffer's default big-endian order, then 16 MD5 bytes; this
         * layout must stay in step with getCacheBytes.
         */
        public ExistingBlock(long blockNumber, byte[] cacheBytes){
            this.blockNumber = blockNumber;
            ByteBuffer bb = ByteBuffer.wrap(cacheBytes);
            this.blockSize = bb.getInt();
            byte md5Tmp[] = new byte[16];
            bb.get(md5Tmp);
            this.strongChecksum = new MD5Value(md5Tmp);
        }

        /**
         * 4 bytes of size plus 16 of MD5; an MD5 array longer than 16 bytes would overflow the
         * buffer and throw.
         */
        private byte[] getCacheBytes(){
            ByteBuffer bb = ByteBuffer.allocate(4+16);
            bb.putInt(blockSize);
            bb.put(strongChecksum.array());
            return bb.array();
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("ExistingBlock[");
            buffer.append("blockNumber = ").append(this.blockNumber);
            buffer.append(", blockSize = ").append(this.blockSize);
            buffer.append(", strongChecksum = ").append(this.strongChecksum);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Non-static so it can reach the delegate and the outer toString for logging. reindex true
     * means the index must be rebuilt before use; persisted true means the file at persistPath may
     * be loaded once.
     */
    private final class WeakCache {
        private final String persistPath;
        private final float loadFactor;
        /**
         * Only close sets this, so the first build after construction scans the delegate even when
         * a persist file exists.
         */
        private boolean persisted;
        private WeakIndex index;
        private boolean reindex = true;

        private WeakCache(String persistPath, float loadFactor) {
            this.persistPath = persistPath;
            this.loadFactor = loadFactor;
        }

        private void delete() {
            File file = new File(persistPath);
            if (file.exists()) {
                if (!file.delete()) {
                    log.warn("BlockLookupCache.WeakCache.delete() failed: {}", file);
                }
            }
            this.persisted = false;
        }

        private void close() {

            // Don't persist when we are re-indexing, the index was never built in the first place.

            if (index != null && !reindex) {
                final long start = System.currentTimeMillis();
                this.persisted = index.persist(persistPath);
                if (persisted) {
                    log.info("BLC:: Done persisting weak index - time(ms)=" + (System.currentTimeMillis() - start) + ", index.size=" + index.size() + ", persistPath=" + persistPath + ", " + BlockLookupCache.this);
                }
            }
            // Clearing after persisting forces the next query to rebuild the index, which then
            // loads the file written here.
            clear();
        }

        private void clear(){
            if (index != null) {
                index.clear();
            }
            index = null;
            reindex = true;
        }

        private WeakIndex getIndex() throws IOException {
            buildIndex();
            return index;
        }

        private void addToIndex(long blockNumber, int sourceWeakChecksum, int blockSize, MD5Value sourceStrongChecksum) {
            // Nothing is added while a rebuild is pending, because the index is null or about to
            // be replaced.
            if (reindex) {
                return;
            }
            index.index(sourceWeakChecksum, blockNumber, blockSize, sourceStrongChecksum);
        }

        private boolean containsWeak(int weakChecksum, int blockSize) throws IOException {
            buildIndex();
            return index.containsWeak(weakChecksum, blockSize);
        }

        private Object getValues(int weakChecksum) throws IOException {
            buildIndex();
            return index.getValues(weakChecksum);
        }

        /**
         * Does nothing when the index is current. Otherwise it creates a new index, tries the
         * persist file, and falls back to a full record scan.
         */
        private void buildIndex() throws IOException {
            if (reindex) {
                try {
                    long numRecords = delegate.getNumRecords();
                    Stopwatch st = new Stopwatch();
                    int defaultCap = 100000;
                    long maxStartCapacity = Defaults.weakMaxStartCapacity;
                    // Capacity is the record count bounded to at least 100,000 and at most
                    // 2,500,000, so 40,000 records give 100,000 and 5,000,000 give 2,500,000.
                    long maxStartCap = Math.min(numRecords, maxStartCapacity);
                    int initCap = (int) (maxStartCap > defaultCap ? maxStartCap : defaultCap);
                    if (initCap < 0) {
                        initCap = defaultCap;
                    }
                    log.info("BLC:: Start building weak index..." + "numRecords=" + numRecords + ", persisted=" + persisted + ", loadFactor=" + loadFactor + ", maxStartCap=" + maxStartCap + ", initCap=" + initCap + ", " + BlockLookupCache.this);
                    WeakIndex newIndex = new WeakIndex(initCap, loadFactor);
                    // The field is set before filling so that the catch blocks' clear() releases a
                    // partly filled index.
                    index = newIndex;
                    boolean loaded = false;
                    // The file is tried only when records exist and the flag is set. The flag is
                    // reset after one attempt, so a persist file is loaded at most once per close.
                    if (numRecords > 0 && persisted) {
                        // We also will force it not to load a 0 size blc.
                        log.info("BLC:: Loading weak index from PERSIST file. " + BlockLookupCache.this);
                        loaded = newIndex.load(persistPath);
                        // Force the cache rebuild
                        if (newIndex.size() == 0) {
                            loaded = false;
                        }
                        this.persisted = false;
                    }
                    if (!loaded) {
                        log.info("BLC:: Building weak index from BMF file. " + BlockLookupCache.this);
                        // Scans every record number from 0 to numRecords-1 and skips removed
                        // blocks.
                        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                            SourceBlock block = delegate.getSourceBlockForRecordNum(recordNum);
                            if (!block.isRemoved()) {
                                newIndex.index(block.getSourceWeakChecksum(), block.getBlockNumber(), block.getSourceLength(), block.getSourceStrongChecksum());
                            }
                        }
                    }
                    // Set only after loading or scanning succeeds; on failure clear() leaves
                    // reindex true, so the next call retries the build.
                    reindex = false;
                    log.info("BLC:: Done building weak index! time(ms)=" + st.stop() + ", index size=" + newIndex.size() + ", " + BlockLookupCache.this);
                } catch (IOException e) {
                    clear();
                    throw e;
                } catch (Exception e) {
                    clear();
                    // Exceptions other than IOException are wrapped in an unchecked exception
                    // after the partial index is released.
                    throw new DebugRuntimeException("Unexpected Exception building BlockLookupCache! " + this + ", " + e, e);
                }
            } else if (index == null) {
                // this should never happen
                this.index = new WeakIndex(0, loadFactor);
            }
        }

        @Override
        public String toString() {
            return "WeakCache [index=" + index + ", persistPath=" + persistPath + ", persisted=" + persisted + ", reindex=" + reindex + "]";
        }

    }

    /**
     * threshold is the trim target, so the defaults give 0.8 * 30000 = 24000 while maxEntries is
     * the size that starts a trim.
     */
    private static final class StrongCache {
        private final float loadFactor;
        private final int maxEntries;
        private final int threshold;
        private TLongObjectHashMap<byte[]> cache;

        public StrongCache(float loadFactor, int maxEntries) {
            this.loadFactor = loadFactor;
            this.maxEntries = maxEntries;
            this.threshold = (int) (loadFactor * maxEntries);
        }

        private void initCache() {
            if (cache == null) {
                // + 500 leaves headroom above the max to avoid rehashes.
                cache = new TLongObjectHashMap<byte[]>(maxEntries + 500, loadFactor);
            }
        }

        private void initSeeding(int num) {
            initCache();
            // Clear it if seeding more than the threshold, otherwise shrink if needed
            if (num > threshold) {
                cache.clear();
            } else {
                checkCapacity();
            }
        }

        private void checkCapacity() {
            // Shrink to below the threshold once past the max, removing enough that this is not done often
            if (cache.size() > maxEntries) {
                // For example, a size of 30001 with a threshold of 24000 gives numToRemove 6001.
                final int numToRemove = cache.size() - threshold;
                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Shrinking strong block cache - size=" + cache.size() + ", numToRemove=" + numToRemove + ", THRESHOLD=" + threshold);
                }
                cache.retainEntries(new TLongObjectProcedure<byte[]>() {
                    private int count = 0;

                    public boolean execute(long key, byte[] value) {
                        // Entries are removed while the count before increment is at most
                        // numToRemove, so numToRemove+1 entries go (6002 in the example, leaving
                        // 23999). The order is the map's iteration order, not insertion or age
                        // order.
                        return (count++ > numToRemove); // remove the first entries
                    }
                });
                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Done shrinking strong block cache - size=" + cache.size());
                }
            }
        }

        private ExistingBlock addToCache(long blockNumber, int blockSize, MD5Value strongChecksum) {
            initCache();
            // Trimming runs before the put, so the size can reach maxEntries+1 before the next add
            // trims it.
            checkCapacity();
            ExistingBlock block = new ExistingBlock(blockNumber, blockSize, strongChecksum);
            cache.put(blockNumber, block.getCacheBytes());
            return block;
        }

        private ExistingBlock get(long blockNumber) {
            initCache();
            byte[] bytes = cache.get(blockNumber);
            return bytes != null ? new ExistingBlock(blockNumber, bytes) : null;
        }

        private void clear() {
            // drop the map; it is recreated lazily by initCache()
            cache = null;
        }

        @Override
        public String toString() {
            // The map can be set to null by clear(), so it is read once into a local before it is
            // used.
            TLongObjectHashMap<byte[]> ref = cache; // use a local ref for the map to guard against NPEs
            return "StrongCache [cache.size()=" + (ref != null ? ref.size() : "null") + "]";
        }

    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BlockLookupCache[");
        b.append(weakCache);
        b.append(strongCache);
        b.append("]");
        return b.toString();
    }
}
