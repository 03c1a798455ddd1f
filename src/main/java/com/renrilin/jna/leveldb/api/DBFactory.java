/*
 * Static entry points that open, destroy or repair a LevelDB directory from an Options object.
 * Each one first builds the optional native comparator and LRU block cache, then a native options
 * object from all three via toNative, runs the native call, and destroys the native options in a
 * finally block. open hands the comparator and cache to the new DB, which frees them in its close.
 * destroy and repair free them in their own finally blocks, since no DB keeps them. Native errors
 * go through Util.checkError and surface as IOException or CorruptionException.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;

public class DBFactory {

	private DBFactory() {}

	/**
	 * On success the returned DB owns the comparator and cache; the native options object is
	 * destroyed whether or not the open worked.
	 */
	public static DB open(File path, Options options) throws CorruptionException, IOException {
		NativeComparatorContainer comparator = toNativeComparator(options.comparator());
		LevelDBJNA.leveldb_cache_t cache = toNativeBlockCache(options.blockCacheSize());
		LevelDBJNA.leveldb_options_t nativeOptions = toNative(options, comparator, cache);

		try {
			PointerByReference errptr = new PointerByReference();
			LevelDBJNA.leveldb_t db = LevelDBJNA.leveldb_open(nativeOptions, path.getAbsolutePath(), errptr);
			Util.checkError(errptr);
			// Options is passed on so DB can build its read and write options and read the
			// read-only flag.
			return new DB(db, comparator, cache, options, path);
		} finally {
			LevelDBJNA.leveldb_options_destroy(nativeOptions);
		}
	}

	public static void destroy(File path, Options options) throws CorruptionException, IOException {
		NativeComparatorContainer comparator = toNativeComparator(options.comparator());
		LevelDBJNA.leveldb_cache_t cache = toNativeBlockCache(options.blockCacheSize());
		LevelDBJNA.leveldb_options_t nativeOptions = toNative(options, comparator, cache);

		try {
			PointerByReference errptr = new PointerByReference();
			// Deletes the database files at the absolute path using the same native options an
			// open would use.
			LevelDBJNA.leveldb_destroy_db(nativeOptions, path.getAbsolutePath(), errptr);
			Util.checkError(errptr);
		} finally {
			LevelDBJNA.leveldb_options_destroy(nativeOptions);
			if (comparator != null)
				LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
			if (cache != null)
				LevelDBJNA.leveldb_cache_destroy(cache);
		}
	}

	public static void repair(File path, Options options) throws CorruptionException, IOException {
		NativeComparatorContainer comparator = toNativeComparator(options.comparator());
		LevelDBJNA.leveldb_cache_t cache = toNativeBlockCache(options.blockCacheSize());
		LevelDBJNA.leveldb_options_t nativeOptions = toNative(options, comparator, cache);

		try {
			PointerByReference errptr = new PointerByReference();
			// Asks LevelDB to rebuild the database at this path, with the comparator and options
			// given.
			LevelDBJNA.leveldb_repair_db(nativeOptions, path.getAbsolutePath(), errptr);
			Util.checkError(errptr);
		} finally {
			LevelDBJNA.leveldb_options_destroy(nativeOptions);
			if (comparator != null)
				LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
			if (cache != null)
				LevelDBJNA.leveldb_cache_destroy(cache);
		}
	}

	/**
	 * Each setting is applied only when it is given, so a null Integer leaves LevelDB's own
	 * default in place.
	 */
	static LevelDBJNA.leveldb_options_t toNative(Options options, NativeComparatorContainer comparator, LevelDBJNA.leveldb_cache_t blockCache) {
		LevelDBJNA.leveldb_options_t opts = LevelDBJNA.leveldb_options_create();

		LevelDBJNA.leveldb_options_set_create_if_missing(opts, Util.toByte(options.createIfMissing()));
		LevelDBJNA.leveldb_options_set_paranoid_checks(opts, Util.toByte(options.paranoidChecks()));

		// A Bloom filter is attached only for a positive value: 10 creates a policy with 10 bits
		// per key, while 0 or a negative value sets no filter.
		if (options.bloomFilterBitsPerKey() > 0) {
			LevelDBJNA.leveldb_filterpolicy_t bloomFilter = LevelDBJNA.leveldb_filterpolicy_create_bloom(options.bloomFilterBitsPerKey());
			LevelDBJNA.leveldb_options_set_filter_policy(opts, bloomFilter);
		}

		if (comparator != null)
			LevelDBJNA.leveldb_options_set_comparator(opts, comparator.getNativeComparator());

		if (blockCache != null)
			LevelDBJNA.leveldb_options_set_cache(opts, blockCache);

		if (options.maxOpenFiles() != null)
			LevelDBJNA.leveldb_options_set_max_open_files(opts, options.maxOpenFiles());

		if (options.writeBufferSize() != null)
			LevelDBJNA.leveldb_options_set_write_buffer_size(opts, new LevelDBJNA.size_t(options.writeBufferSize().intValue()));

		if (options.blockSize() != null)
			LevelDBJNA.leveldb_options_set_block_size(opts, new LevelDBJNA.size_t(options.blockSize().intValue()));

		// NONE is the only accepted value; SNAPPY or any other value throws RuntimeException while
		// the options are being built.
		switch (options.compressionType()) {
			case NONE:
				LevelDBJNA.leveldb_options_set_compression(opts, LevelDBJNA.leveldb_no_compression);
				break;
			case SNAPPY:
				throw new RuntimeException("Snappy compression is not supported in this build of LevelDB");
			default:
				throw new RuntimeException("Invalid compression type: " + options.compressionType());
		}

		return opts;
	}

	/**
	 * A null comparator returns null, so no comparator is set and LevelDB uses its default
	 * ordering.
	 */
	static NativeComparatorContainer toNativeComparator(NativeDBComparator comparator) {
		if (comparator == null)
			return null;

		// The state pointer is NULL because the Java callbacks hold their own reference to the
		// comparator and need no native state.
		LevelDBJNA.leveldb_comparator_t nativeComparator = LevelDBJNA.leveldb_comparator_create(Pointer.NULL, comparator.getDestructor(),
				comparator.getCompare(), comparator.getName());

		return new NativeComparatorContainer(comparator, nativeComparator);
	}

	/**
	 * A null size means no cache is created and none is set on the native options.
	 */
	static LevelDBJNA.leveldb_cache_t toNativeBlockCache(Integer blockCacheSize) {
		if (blockCacheSize == null)
			return null;

		return LevelDBJNA.leveldb_cache_create_lru(new LevelDBJNA.size_t(blockCacheSize.intValue()));
	}

	/**
	 * Native function pointers must be stored as members to prevent GC.
	 */
	static class NativeComparatorContainer {

		@SuppressWarnings("unused")
		private final NativeDBComparator comparator;
		private final LevelDBJNA.leveldb_comparator_t nativeComparator;

		NativeComparatorContainer(NativeDBComparator comparator, LevelDBJNA.leveldb_comparator_t nativeComparator) {
			this.comparator = comparator;
			this.nativeComparator = nativeComparator;
		}

		/**
		 * The native handle used both by leveldb_options_set_comparator and by
		 * leveldb_comparator_destroy.
		 */
		LevelDBJNA.leveldb_comparator_t getNativeComparator() {
			return nativeComparator;
		}
	}
}
