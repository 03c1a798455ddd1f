/*
 * Immutable database configuration, built only through Builder. By default createIfMissing is
 * true, compression is NONE, the other flags are off, and every optional value is null or 0, which
 * means the setting is not passed to LevelDB. builder(Options) copies every field into a new
 * Builder, so a variant can be derived without changing the original. DBFactory.toNative and
 * toNativeBlockCache read the open-time settings, and DB reads sync, verifyChecksums and readOnly.
 */
package com.renrilin.jna.leveldb.api;

public class Options {

	public enum CompressionType {
		NONE, SNAPPY
	}

	private final boolean createIfMissing;
	private final boolean paranoidChecks;
	private final boolean sync;
	private final boolean verifyChecksums;
	/**
	 * 0 or below means no Bloom filter.
	 */
	private final int bloomFilterBitsPerKey;
	/**
	 * null means no custom comparator is installed.
	 */
	private final NativeDBComparator comparator;
	/**
	 * Read by DB, whose write methods throw IllegalStateException when it is true.
	 */
	private final boolean readOnly;
	/**
	 * null leaves LevelDB's default.
	 */
	private final Integer maxOpenFiles;
	private final Integer writeBufferSize;
	/**
	 * null leaves LevelDB's default block size.
	 */
	private final Integer blockSize;
	/**
	 * DBFactory.toNative accepts only NONE; SNAPPY makes open, destroy and repair throw.
	 */
	private final CompressionType compressionType;
	/**
	 * Size for a new LRU block cache; null means no cache is created.
	 */
	private final Integer blockCacheSize;

	private Options(Builder builder) {
		this.createIfMissing = builder.createIfMissing;
		this.paranoidChecks = builder.paranoidChecks;
		this.sync = builder.sync;
		this.verifyChecksums = builder.verifyChecksums;
		this.bloomFilterBitsPerKey = builder.bloomFilterBitsPerKey;
		this.comparator = builder.comparator;
		this.readOnly = builder.readOnly;
		this.maxOpenFiles = builder.maxOpenFiles;
		this.writeBufferSize = builder.writeBufferSize;
		this.blockSize = builder.blockSize;
		this.compressionType = builder.compressionType;
		this.blockCacheSize = builder.blockCacheSize;
	}

	public boolean createIfMissing() {
		return createIfMissing;
	}

	public boolean paranoidChecks() {
		return paranoidChecks;
	}

	public boolean sync() {
		return sync;
	}

	public boolean verifyChecksums() {
		return verifyChecksums;
	}

	public int bloomFilterBitsPerKey() {
		return bloomFilterBitsPerKey;
	}

	public NativeDBComparator comparator() {
		return comparator;
	}

	public boolean readOnly() {
		return readOnly;
	}

	public Integer maxOpenFiles() {
		return maxOpenFiles;
	}

	public Integer writeBufferSize() {
		return writeBufferSize;
	}

	public Integer blockSize() {
		return blockSize;
	}

	public Integer blockCacheSize() {
		return blockCacheSize;
	}

	public CompressionType compressionType() {
		return compressionType;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Starts from every value of an existing Options, e.g. builder(opts).readOnly(true).build()
	 * changes just that flag.
	 */
	public static Builder builder(Options options) {
		return new Builder(options);
	}

	/**
	 * createIfMissing true, compression NONE, everything else off or unset.
	 */
	public static Options defaults() {
		return builder().build();
	}

	public static class Builder {

		private Builder() {}

		private Builder(Options options) {
			this.createIfMissing = options.createIfMissing;
			this.paranoidChecks = options.paranoidChecks;
			this.sync = options.sync;
			this.verifyChecksums = options.verifyChecksums;
			this.bloomFilterBitsPerKey = options.bloomFilterBitsPerKey;
			// The comparator object itself is shared, so the derived Options reuses the same
			// callbacks.
			this.comparator = options.comparator;
			this.readOnly = options.readOnly;
			this.maxOpenFiles = options.maxOpenFiles;
			this.writeBufferSize = options.writeBufferSize;
			this.blockSize = options.blockSize;
			this.blockCacheSize = options.blockCacheSize;
			this.compressionType = options.compressionType;
		}

		/**
		 * Field initializers give the defaults for builder(); the copying constructor overwrites
		 * every one of them.
		 */
		private boolean createIfMissing = true;
		private boolean paranoidChecks = false;
		private boolean sync = false;
		private boolean verifyChecksums = false;
		private int bloomFilterBitsPerKey = 0;
		private NativeDBComparator comparator = null;
		private boolean readOnly = false;
		private Integer maxOpenFiles = null;
		private Integer writeBufferSize = null;
		private Integer blockSize = null;
		private Integer blockCacheSize = null;
		private CompressionType compressionType = CompressionType.NONE;

		public Builder createIfMissing(boolean val) {
			this.createIfMissing = val;
			return this;
		}

		public Builder paranoidChecks(boolean val) {
			this.paranoidChecks = val;
			return this;
		}

		public Builder sync(boolean val) {
			this.sync = val;
			return this;
		}

		public Builder verifyChecksums(boolean val) {
			this.verifyChecksums = val;
			return this;
		}

		public Builder bloomFilter(int bitsPerKey) {
			this.bloomFilterBitsPerKey = bitsPerKey;
			return this;
		}

		public Builder comparator(DBComparator val) {
			// Wrapped at once, so each call makes a new set of native callbacks.
			this.comparator = new NativeDBComparator(val);
			return this;
		}

		public Builder comparator(NativeDBComparator val) {
			this.comparator = val;
			return this;
		}

		public Builder readOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}

		public Builder maxOpenFiles(Integer maxOpenFiles) {
			this.maxOpenFiles = maxOpenFiles;
			return this;
		}

		public Builder writeBufferSize(Integer writeBufferSize) {
			this.writeBufferSize = writeBufferSize;
			return this;
		}

		public Builder blockSize(Integer blockSize) {
			this.blockSize = blockSize;
			return this;
		}

		public Builder blockCacheSize(Integer blockCacheSize) {
			this.blockCacheSize = blockCacheSize;
			return this;
		}

		public Builder compressionType(CompressionType compressionType) {
			this.compressionType = compressionType;
			return this;
		}

		/**
		 * Values are copied into a new Options, so later Builder changes do not affect options
		 * that are already built.
		 */
		public Options build() {
			return new Options(this);
		}
	}
}
