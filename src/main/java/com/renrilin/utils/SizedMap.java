package com.renrilin.utils;

/**
 * A map that holds at most the given number of entries, dropping the least recently used one to
 * make room.
 */
public class SizedMap<K, V> extends LRUMap<K, V> {

    private static final long serialVersionUID = 2034926541187306632L;

    public SizedMap(int maxSize) {
        super(maxSize);
    }
}
