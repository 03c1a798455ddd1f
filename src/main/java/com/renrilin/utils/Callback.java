package com.renrilin.utils;

/**
 * Code to run with a value.
 */
public interface Callback<T> {

    void call(T value);
}
