/*
 * The empty case of Option, kept as one shared instance: get always fails, each orElse variant
 * returns or computes the fallback, and ifPresent does nothing. readResolve sends deserialized
 * copies back to that shared instance.
 */
package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.concurrent.Callable;

@SuppressWarnings("rawtypes")
@Deprecated
public class None<T> implements Option<T>, Serializable {

    private static final long serialVersionUID = -3959618217139805287L;
    private static final None instance;

    static {
        instance = new None();
    }

    private None() {
    }

    public static None getInstance() {
        return instance;
    }

    @Override
    public T get() {
        throw new UnsupportedOperationException("Can't do this on None instances");
    }

    @Override
    public T orElse(T alt) {
        return alt;
    }

    @Override
    public T orElse(Callable<T> arg) throws Exception {
        // checkArgument turns a null Callable into an IllegalArgumentException before anything
        // runs; any exception thrown by call itself reaches the caller unchanged.
        Preconditions.checkArgument(arg != null, "Input Callable cannot be null");
        return arg.call();
    }

    @Override
    public T orElse(Supplier<T> arg) {
        Preconditions.checkArgument(arg != null, "Input Supplier cannot be null");
        return arg.get();
    }

    @Override
    public void ifPresent(Callback<T> cb) {
        // Nothing to do...
    }

    @Override
    public String toString() {
        return "Option type None";
    }

    @Override
    public int hashCode() {
        // A fixed hash agrees with equals, which treats every None as equal whatever its type
        // parameter.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof None;
    }

    /* (non-Javadoc)
     * @see java.io.Serializable
     */
    private Object readResolve() {
        // Replacing the deserialized object with the shared instance keeps getInstance as the only
        // live None after a round trip.
        return None.getInstance();
    }
}
