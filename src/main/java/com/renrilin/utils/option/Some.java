package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * An {@link Option} holding a value, which may itself be null.
 */
public class Some<T> implements Option<T>, Serializable {

    private static final long serialVersionUID = 6402118549727153264L;

    private final T value;

    public Some(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return this.value;
    }

    @Override
    public T orElse(T alt) {
        return this.value;
    }

    @Override
    public T orElse(Callable<T> arg) {
        return this.value;
    }

    @Override
    public T orElse(Supplier<T> arg) {
        return this.value;
    }

    @Override
    public void ifPresent(Callback<T> cb) {
        cb.call(this.value);
    }

    @Override
    public String toString() {
        return "Some(" + this.value + ")";
    }
}
