package com.renrilin.config;

/**
 * A config map entry that can be ordered, as long as isComparableValid() is true.
 */
public interface ConfigComparable<T> extends Comparable<T> {

    public boolean isComparableValid();
}
