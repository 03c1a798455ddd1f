package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

/**
 * A value that is present ({@link Some}) or absent ({@link None}).
 */
public interface Option<T> {

    T get();

    T orElse(T alt);

    T orElse(Callable<T> arg) throws Exception;

    T orElse(Supplier<T> arg);

    void ifPresent(Callback<T> cb);
}
