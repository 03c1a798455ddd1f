/*
 * Mutable pair of counters for versions still to index and versions already indexed. It can be
 * built empty, from two values, or as a copy of another instance, and copyFrom overwrites both
 * fields in place.
 */
package com.renrilin.archive;

public class IndexingStats {
	public long numVersionsToIndex;
	public long numVersionsIndexed;

	public IndexingStats() {
		reset();
	}

	public IndexingStats(long numVersionsToIndex, long numVersionsIndexed) {
		this.numVersionsToIndex = numVersionsToIndex;
		this.numVersionsIndexed = numVersionsIndexed;
	}

	/**
	 * Gives an independent snapshot, since later changes to other do not reach the copy.
	 */
	public IndexingStats(IndexingStats other) {
		copyFrom(other);
	}

	public void reset() {
		numVersionsToIndex = 0;
		numVersionsIndexed = 0;
	}

	public void copyFrom(IndexingStats other) {
		numVersionsToIndex = other.numVersionsToIndex;
		numVersionsIndexed = other.numVersionsIndexed;
	}

	@Override
	public String toString() {
		return "IndexingStats [numVersionsToIndex=" + numVersionsToIndex
				+ ", numVersionsIndexed=" + numVersionsIndexed + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The xor folds each long into an int. For example, 1L<<32 becomes 0x100000001, which
		// casts to 1.
		result = prime * result
				+ (int) (numVersionsIndexed ^ (numVersionsIndexed >>> 32));
		result = prime * result
				+ (int) (numVersionsToIndex ^ (numVersionsToIndex >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance never equals a subclass instance, even with the
		// same counts.
		if (getClass() != obj.getClass())
			return false;
		IndexingStats other = (IndexingStats) obj;
		if (numVersionsIndexed != other.numVersionsIndexed)
			return false;
		if (numVersionsToIndex != other.numVersionsToIndex)
			return false;
		return true;
	}
}
