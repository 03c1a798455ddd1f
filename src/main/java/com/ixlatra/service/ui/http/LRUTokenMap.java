package com.ixlatra.service.ui.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Auth tokens in least recently used order. Inside an AuthTokenStore the map holds at most the
 * store's maximum, and the token pushed out is reported to its listener.
 */
public class LRUTokenMap extends LinkedHashMap<AuthTokenStore.AuthToken, Boolean> {

    private static final long serialVersionUID = 3188283760612722530L;

    public static final LRUTokenMap EMPTY_MAP = new LRUTokenMap();

    private transient AuthTokenStore store;

    public LRUTokenMap() {
        super(16, 0.75f, true);
    }

    LRUTokenMap(AuthTokenStore store) {
        this();
        this.store = store;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<AuthTokenStore.AuthToken, Boolean> eldest) {
        if (store != null && size() > store.getMaxTokens()) {
            store.notifyListener(eldest.getKey());
            return true;
        }
        return false;
    }
}
