/*
 * Indexes block locations by a 32-bit weak checksum, packing each location into one long that
 * holds a block-size hash in the top byte, the first byte of the block's MD5 in the next byte, and
 * a 48-bit block number below them. arrayMap maps each checksum either to one packed value or to
 * ARRAY_INDICATOR, in which case all its values live in a LongArray in singleMap. index moves an
 * entry from the first form to the second when a second distinct value arrives, and containsWeak
 * and getValues read the same two-level layout. persist and load write and read both maps through
 * object streams in one fixed order.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LongArray;

import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.procedure.TIntObjectProcedure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class WeakIndex {

    private static final Logger log                 = LoggerFactory.getLogger(WeakIndex.class);
    /**
     * The maximum block number allowed. The block number is stored in the lower 48 bits of the long
     * value; the upper bytes hold the block size hash and the first byte of the md5. A negative value
     * (-1) indicates that the values are kept in an array.
     */
    public static final long MAX_BLOCK_NUM          = 281474976710655L;                      // (0x0000ffffffffffff)
    /**
     * Stored in arrayMap in place of a packed value, so any negative value there means the values
     * are in singleMap.
     */
    private static final long ARRAY_INDICATOR       = -1;
    /**
     * Trove returns 0 for a missing key, so a value of 0 is read as no entry by every method here.
     */
    private final TIntLongHashMap arrayMap;
    /**
     * Holds a LongArray only for checksums whose arrayMap value is ARRAY_INDICATOR.
     */
    private final TIntObjectHashMap<LongArray> singleMap;

    public WeakIndex(int initialCapacity, float loadFactor) {
        arrayMap = new TIntLongHashMap(initialCapacity, loadFactor);
        singleMap = new TIntObjectHashMap<LongArray>(100, loadFactor);
    }

    /**
     * Empties both maps together so no ARRAY_INDICATOR is left without its array.
     */
    final void clear() {
        arrayMap.clear();
        singleMap.clear();
    }

    public final void index(int weakChecksum, long blockNumber, int blockSize, MD5Value sourceStrongChecksum) {
        // A block number wider than 48 bits would spill into the MD5 and size-hash bytes, so it is
        // rejected rather than truncated.
        if (blockNumber > MAX_BLOCK_NUM) {
            throw new RuntimeException("WeakIndex:: INVALID block number! blockNumber=" + blockNumber + ", " + this);
        }

        long newValue = buildValue(blockNumber, blockSize, sourceStrongChecksum);
        long existingValue = arrayMap.get(weakChecksum);
        if (existingValue == 0) {
            // no value exists yet, store the single value
            arrayMap.put(weakChecksum, newValue);
        }
        else if (existingValue != newValue) {
            // A positive value is a single packed entry; an identical value was already excluded
            // above, so a duplicate never creates an array.
            if (existingValue > 0) {
                // a single value exists already, move both values to an array
                LongArray array = new LongArray(new long[] { existingValue, newValue });
                singleMap.put(weakChecksum, array);
                arrayMap.put(weakChecksum, ARRAY_INDICATOR); // sets value to -1
            }
            else {
                // The third and later distinct values are appended only if absent, so each array
                // holds distinct values in insertion order.
                LongArray array = singleMap.get(weakChecksum);
                if (array != null && !array.contains(newValue)) {
                    array.add(newValue);
                }
            }
        }
    }

    /**
     * Only the block-size hash is compared, not the MD5 byte, so true means some stored block has
     * the same size class; getBlockNumberFromValue is what checks the MD5 byte.
     */
    public final boolean containsWeak(int weakChecksum, int blockSize) {
        long v = arrayMap.get(weakChecksum);
        if (v != 0) {
            byte myHash = blockHash(blockSize);
            if (v > 0) {
                byte vHash = getSizeHash(v);
                return (myHash == vHash);
            }
            else {
                // A negative value is the ARRAY_INDICATOR; the scan returns on the first stored
                // value whose size hash matches.
                LongArray array = singleMap.get(weakChecksum);
                if (array != null) {
                    long[] values = array.values();
                    for (int i = 0; i < values.length; i++) {
                        v = values[i];
                        byte vHash = getSizeHash(v);
                        if (myHash == vHash) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown checksum, a boxed Long for one value, or the map's own LongArray
     * for several, so callers must test the type.
     */
    final Object getValues(int weakChecksum) {
        long existing = arrayMap.get(weakChecksum);
        if (existing == 0) {
            return null;
        }
        else if (existing > 0) {
            return new Long(existing);
        }
        else {
            LongArray array = singleMap.get(weakChecksum); // no need to check existing == -1
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    /**
     * @return true if succeeded (throws no exceptions)
     */
    final boolean load(String path) {
        File file = new File(path);
        // A missing file returns false without touching the maps.
        if (file.exists()) {
            LongLoadProcedure proc = null;
            try {
                proc = new LongLoadProcedure(path, arrayMap, singleMap);
                proc.execute();
                return true;
            }
            catch (Throwable e) {
                DebugException d = new DebugException("Exception persisting LongPair! " + path + ", " + e, e);
                log.warn(d.getMessage(), d);
                // Loaded entries are added to what the maps already hold, so on any failure both
                // maps are emptied rather than left half-filled.
                clear();
                return false;
            }
            finally {
                if (proc != null) {
                    proc.close();
                }
                // The file is deleted whether loading succeeded or not, so a saved index can be
                // loaded only once.
                file.delete();
            }
        }
        return false;
    }

    /**
     * @return true if succeeded (throws no exceptions)
     */
    final boolean persist(String path) {
        File file = new File(path);
        // Deleting first means a failed write leaves no older file behind; if the parent directory
        // is gone, nothing is written.
        file.delete(); // cleanup first
        if (!file.getParentFile().exists()) { // parent may be deleted
            return false;
        }
        LongPersistProcedure proc = null;
        try {
            proc = new LongPersistProcedure(path, arrayMap.size(), singleMap.size());
            // Layout is two int counts, then an int key and long value per arrayMap entry
            // including ARRAY_INDICATOR markers, then an int key and long[] object per singleMap
            // entry; LongLoadProcedure reads in exactly this order, so arrayMap must be written
            // first.
            arrayMap.forEachEntry(proc);
            singleMap.forEachEntry(proc);
            return true;
        }
        catch (Throwable e) {
            DebugException d = new DebugException("Exception persisting LongPair! " + path + ", " + e, e);
            log.warn(d.getMessage(), d);
            return false;
        }
        finally {
            if (proc != null) {
                proc.close();
            }
        }
    }

    public final int size() {
        // Counts distinct weak checksums, whether they hold one value or several.
        return arrayMap.size();
    }

    public final int numMultipleWeaks() {
        // Counts only checksums holding more than one distinct value.
        return singleMap.size();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WeakIndex[");
        buffer.append("#entries=").append(arrayMap.size());
        buffer.append(", #multiEntries=").append(singleMap.size());
        buffer.append("]");
        return buffer.toString();
    }

    /*
     * UTILITIES SECTION
     */
    private static final class LongPersistProcedure implements TIntLongProcedure, TIntObjectProcedure<LongArray> {

        private final ObjectOutputStream out;

        public LongPersistProcedure(String path, int numValues, int numArrays) throws IOException {
            this.out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeInt(numValues);
            out.writeInt(numArrays);
        }

        /**
         * Always returns true so Trove visits every entry; an IOException is rethrown unchecked
         * and persist's Throwable handler turns it into false.
         */
        public final boolean execute(int key, long value) {
            try {
                out.writeInt(key);
                out.writeLong(value);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        public final boolean execute(int key, LongArray value) {
            try {
                out.writeInt(key);
                // Written as an object so readObject on load gets the whole array back with its
                // length.
                out.writeObject(value.values());
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        /**
         * Close errors are swallowed so the finally blocks in persist and load cannot replace
         * their return value.
         */
        public final void close() {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace(); // don't log, logger may be dead
                }
            }
        }
    }

    private static final class LongLoadProcedure {

        private final TIntLongHashMap arrayMap;
        private final TIntObjectHashMap<LongArray> singleMap;
        private final ObjectInputStream in;

        /**
         * Each parameter is assigned to the field of the opposite name; load passes arrayMap then
         * singleMap, so each map still lands in its matching field.
         */
        public LongLoadProcedure(String path, TIntLongHashMap singleMap, TIntObjectHashMap<LongArray> arrayMap) throws IOException {
            this.arrayMap = singleMap;
            this.singleMap = arrayMap;
            this.in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
        }

        /**
         * The two leading counts drive the loops; a truncated file ends in an exception that load
         * catches.
         */
        public final void execute() throws Exception {
            int numValues = in.readInt();
            int numArrays = in.readInt();
            for (int i = 0; i < numValues; i++) {
                int key = in.readInt();
                long value = in.readLong();
                arrayMap.put(key, value);
            }
            for (int i = 0; i < numArrays; i++) {
                int key = in.readInt();
                long[] value = (long[]) in.readObject();
                singleMap.put(key, new LongArray(value));
            }

        }

        public final void close() {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                    e.printStackTrace(); // don't log, logger may be dead
                }
            }
        }
    }

    /**
     * With blockSize 1024 (hash 6) and an MD5 starting 0x12, the value 0x0612000000000005 yields
     * 5, while an MD5 starting 0x13 or a blockSize of 4096 (hash 8) yields -1.
     */
    final static long getBlockNumberFromValue(long value, int blockSize, MD5Value sourceStrongChecksum) {
        byte myHash = blockHash(blockSize);
        byte vHash = getSizeHash(value);
        if (myHash == vHash) {
            byte myMd5Byte = sourceStrongChecksum.array()[0];
            byte vMd5Byte = getFirstMD5Byte(value);
            if (myMd5Byte == vMd5Byte) {
                return getBlockNumber(value);
            }
        }
        return -1;
    }

    final static long buildValue(long blockNumber, int blockSize, MD5Value sourceStrongChecksum) {
        // layout: | block size hash (8 bits) | md5 first byte (8 bits) | block number (48 bits) |
        byte blockHash = blockHash(blockSize);

        byte firstByte = sourceStrongChecksum.array()[0];

        // For blockNumber 5, blockSize 1024 (hash 6) and MD5 first byte 0x12, this gives
        // 0x0612000000000005; the masks after each shift drop the sign extension of an MD5 byte
        // such as 0x9A.
        long value = (((long) blockHash << 56) & 0xff00000000000000L) | (((long) firstByte << 48) & 0x00ff000000000000L)
                     | (blockNumber & 0x0000ffffffffffffL);
        return value;
    }

    final static byte blockHash(int blockSize) {
        // The natural log is truncated, so 1000 and 1024 both give 6 and 2048 gives 7. For any
        // positive int the result is 0 to 21, so packed values never set the sign bit and stay
        // positive. Sizes of 0 or less give NaN or negative infinity, which the cast turns into 0.
        return (byte) Math.log(blockSize);
    }

    final static long getBlockNumber(long value) {
        return value & 0xffffffffffffL;
    }

    final static byte getFirstMD5Byte(long value) {
        // The shift is arithmetic, but the 0xff mask discards the copied sign bits.
        return (byte) ((value >> 48) & 0xff);
    }

    final static byte getSizeHash(long value) {
        return (byte) ((value >> 56) & 0xff);
    }

}
