package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The commons-lang array helpers, plus conversions of arrays, possibly null, to collections.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {

    /**
     * @return a modifiable list of the elements
     */
    @SafeVarargs
    public static <T> List<T> asList(T... array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    /**
     * @return a modifiable list of the elements, empty for a null array
     */
    @SafeVarargs
    public static <T> List<T> asNullSafeList(T... array) {
        return array == null ? new ArrayList<T>() : asList(array);
    }

    /**
     * @return a modifiable set of the elements, empty for a null array
     */
    @SafeVarargs
    public static <T> Set<T> asNullSafeSet(T... array) {
        return array == null ? new HashSet<T>() : new HashSet<T>(Arrays.asList(array));
    }
}
