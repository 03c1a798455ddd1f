package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most the given number of entries, dropping the least recently inserted one
 * to make room. Reading does not reorder entries, so the keys may be iterated while values are
 * read.
 */
public class LRICache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = -8803414862541186207L;

    private final int maxSize;

    public LRICache(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > this.maxSize;
    }
}
