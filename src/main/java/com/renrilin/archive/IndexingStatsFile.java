package com.renrilin.archive;

import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * DataFile wrapper that maintains statistics for the indexing status of an
 * entity file.
 * <p>
 * The file's format is fixed. The first 8 bytes of the file are the number of
 * versions remaining to index, the next 8 bytes are the number of versions
 * already indexed.
 */
public class IndexingStatsFile extends DataFile {

	/**
	 * In-memory copy of the file's counters; every change is written straight back by saveStats.
	 */
	protected final IndexingStats stats = new IndexingStats();
	/**
	 * Sixteen bytes: two 8-byte longs in big-endian order, ByteBuffer's default.
	 */
	private final ByteBuffer statsBuffer = ByteBuffer.allocate(8 * 2);

	public IndexingStatsFile(File file) {
		this(file.getPath());
	}

	public IndexingStatsFile(String path) {
		super(path);
	}

	@Override
	public IDataFile open() throws FileNotFoundException, FileLockException,
			IOException {
		// Counters load after the underlying open so the file can be read.
		final IDataFile dataFile = super.open();
		loadStats();
		return dataFile;
	}

	@Override
	public void clear() throws IOException {
		// Resetting the memory copy keeps it matching the cleared or deleted file.
		stats.reset();
		super.clear();
	}

	@Override
	public boolean delete() {
		stats.reset();
		return super.delete();
	}

	public IndexingStats getStats() {
		// Returns a copy so callers cannot change the counters without them being saved.
		return new IndexingStats(stats);
	}

	public void setStats(IndexingStats stats) throws IOException {
		this.stats.copyFrom(stats);
		saveStats();
	}

	public void incrementNumVersionsToIndex() throws IOException {
		addNumVersionsToIndex(1);
	}

	public void addNumVersionsToIndex(long count) throws IOException {
		stats.numVersionsToIndex += count;
		saveStats();
	}

	public void afterVersionIndexed() throws IOException {
		// Clamped at zero so an extra indexed version never makes the remaining count negative.
		stats.numVersionsToIndex = Math.max(stats.numVersionsToIndex - 1, 0);
		stats.numVersionsIndexed += 1;
		saveStats();
	}

	private void loadStats() throws IOException {
		statsBuffer.clear();
		super.get(statsBuffer, 0L);
		statsBuffer.flip();
		// A new or short file keeps the current counters (zero after construction) instead of
		// reading a partial record.
		if (statsBuffer.remaining() >= Long.SIZE / 8 * 2) {
			stats.numVersionsToIndex = statsBuffer.getLong();
			stats.numVersionsIndexed = statsBuffer.getLong();
		}
	}

	/**
	 * Always rewrites both counters at offset 0 in one write.
	 */
	private void saveStats() throws IOException {
		statsBuffer.clear();
		statsBuffer.putLong(stats.numVersionsToIndex);
		statsBuffer.putLong(stats.numVersionsIndexed);
		statsBuffer.flip();
		super.write(statsBuffer, 0L);
	}

}
