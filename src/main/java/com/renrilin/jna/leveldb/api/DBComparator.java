/*
 * A byte-array Comparator that also supplies the name LevelDB records for it.
 */
package com.renrilin.jna.leveldb.api;

import java.util.Comparator;

public interface DBComparator extends Comparator<byte[]> {
	String name();
}
