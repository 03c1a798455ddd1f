/*
 * Bounds a LinkedHashMap kept in access order, evicting the least recently used entry once a put
 * pushes the size past maxsize.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map ala java.util.LinkedHashMap that implements a simple LRU features.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> implements Map<K, V> {

    private static final long serialVersionUID = -2372852909941647159L;
    private int maxsize;

    public LRUMap(int maxsize) {
        this(maxsize, 16);
    }

    public LRUMap(int maxsize, int initcapacity) {
        this(maxsize, initcapacity, 0.75f);
    }

    public LRUMap(int maxsize, int initcapacity, float loadfactor) {
        // Passing true selects access order, so get and put move an entry to the tail and the
        // eldest entry is the least recently used.
        super(initcapacity, loadfactor, true);
        this.maxsize = maxsize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
        // With maxsize 2, putting a third distinct key makes the size 3, so the eldest entry is
        // removed.
        return size() > maxsize;
    }
}
