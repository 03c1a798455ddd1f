package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The changes that turn one list into another: the items to add and the items to remove.
 */
public class DeltaList<T> implements Serializable {

    private static final long serialVersionUID = 3571262841953215736L;

    private final List<T> additions = new ArrayList<T>();
    private final List<T> removals = new ArrayList<T>();

    public List<T> getAdditions() {
        return this.additions;
    }

    public List<T> getRemovals() {
        return this.removals;
    }
}
