package com.renrilin.utils;

import java.util.Arrays;

/**
 * A small growable list of longs kept in an exactly sized array, for indexes holding many short
 * lists.
 */
public class LongArray {

    private long[] values;

    public LongArray(long[] values) {
        this.values = values;
    }

    public long[] values() {
        return this.values;
    }

    public boolean contains(long value) {
        for (long v : this.values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public void add(long value) {
        this.values = Arrays.copyOf(this.values, this.values.length + 1);
        this.values[this.values.length - 1] = value;
    }
}
