package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;

/**
 * Represents a batch of operations which may be atomically written to a 
 * {@link DB database}.
 */
public class WriteBatch implements AutoCloseable
{
	/**
	 * Native handle; null once closed, and every public method except finalize then throws
	 * IllegalStateException.
	 */
	private LevelDBJNA.leveldb_writebatch_t batch;
	/**
	 * Counts put calls since creation or the last clear, so a key put twice counts twice.
	 */
	private int size;

	WriteBatch(LevelDBJNA.leveldb_writebatch_t batch)
	{
		this.batch = batch;
		size = 0;
	}

	/**
	 * Places the key-value pair in the batch, adding it to the underlying database
	 * when {@link DB#write(WriteBatch) written}.
	 */
	public void put(byte[] key, byte[] val)
	{
		checkState();
		LevelDBJNA.leveldb_writebatch_put(batch, key, new LevelDBJNA.size_t(key.length), val, new LevelDBJNA.size_t(val.length));
		// Counted only after the native put returns, so a failure in the call leaves size
		// unchanged.
		size++;
	}

	/**
	 * Removes all changes from the batch, reverting it to the state reached at creation.
	 */
	public void clear()
	{
		checkState();
		LevelDBJNA.leveldb_writebatch_clear(batch);
		size = 0;
	}

	/**
	 * Releases the resources held by this instance.
	 */
	@Override
	public void close()
	{
		// A second close throws IllegalStateException because batch is already null.
		checkState();
		LevelDBJNA.leveldb_writebatch_destroy(batch);
		// Nulling the handle is what makes later calls fail in checkState instead of reaching
		// freed native memory.
		batch = null;
		size = 0;
	}

	/**
	 * Guarantees that resources are released.
	 */
	@Override
	public void finalize()
	{
		// The null check keeps finalize from throwing on a batch that close already released.
		if(batch != null)
			close();
	}

	/**
	 * Returns the number of pairs in the batch.
	 */
	public int size()
	{
		checkState();
		return size;
	}

	/**
	 * Returns whether this batch is empty.
	 */
	public boolean isEmpty()
	{
		checkState();
		return size < 1;
	}

	private void checkState() throws IllegalStateException
	{
		if(batch == null)
			throw new IllegalStateException();
	}

	/**
	 * Package-private handoff of the native handle for writing the batch; throws if closed.
	 */
	LevelDBJNA.leveldb_writebatch_t getBatch()
	{
		checkState();
		return batch;
	}
}
