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
     * @return a modifiable list of the non-null elements, empty for a null array
     */
    @SafeVarargs
    public static <T> List<T> asNullSafeList(T... array) {
        final List<T> list = new ArrayList<T>();
        if (array != null) {
            for (T element : array) {
                if (element != null) {
                    list.add(element);
                }
            }
        }
        return list;
    }

    /**
     * @return a modifiable set of the non-null elements, empty for a null array
     */
    @SafeVarargs
    public static <T> Set<T> asNullSafeSet(T... array) {
        return new HashSet<T>(asNullSafeList(array));
    }
}
