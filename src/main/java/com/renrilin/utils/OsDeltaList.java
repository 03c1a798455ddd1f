package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DeltaList} for the shared items plus one delta list per {@link Os}.
 */
public class OsDeltaList<T> extends DeltaList<T> {

    private static final long serialVersionUID = -5409185934317713406L;

    private final Map<Os, DeltaList<T>> osDeltaLists = new HashMap<Os, DeltaList<T>>();

    /**
     * Starts with the shared additions and removals of the given delta list.
     */
    public OsDeltaList(DeltaList<T> shared) {
        getAdditions().addAll(shared.getAdditions());
        getRemovals().addAll(shared.getRemovals());
    }

    public void setDeltaList(Os os, DeltaList<T> deltaList) {
        this.osDeltaLists.put(os, deltaList);
    }

    public Map<Os, DeltaList<T>> getOsDeltaLists() {
        return this.osDeltaLists;
    }
}
