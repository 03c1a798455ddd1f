/*
 * Keeps the accepted HTTP auth tokens in an LRUTokenMap, mirrors every change into ServiceModel
 * and saves it, and lets callers register one callback per token that runs when that token is
 * removed. On construction it subscribes to changes of the auto-login password hash and, if
 * auto-login is allowed, loads the persisted tokens. Token reads and writes synchronize on the
 * store, while the per-token listener map is a ConcurrentHashMap used without that lock.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.event.Listener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthTokenStore {

    private final UIController ui;
    private final ServiceModel serviceModel;
    private final int maxTokens;
    private final LRUTokenMap tokenMap;
    private final Map<AuthToken, IAuthTokenRemovedListener> listeners;

    AuthTokenStore(UIController ui, ServiceUIConfig serviceUIConfig, ServiceModel serviceModel, int maxTokens) {
        this.ui = ui;
        this.serviceModel = serviceModel;
        this.maxTokens = maxTokens;
        // Registers this object for AutoLoginPasswordHashModifiedEvent, the event type handleEvent
        // takes.
        serviceUIConfig.autoLoginPasswordHash.addListener(new Listener(this),
            ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent.class);

        this.listeners = new ConcurrentHashMap<AuthToken, IAuthTokenRemovedListener>();
        this.tokenMap = new LRUTokenMap(this);
        // With auto-login off the in-memory map starts empty, and the persisted copy is left as it
        // is.
        if (this.ui.isAllowAutoLogin()) {
            // Initially fill the tokenMap from the persisted serviceModel
            this.tokenMap.putAll(serviceModel.getLRUTokenMap());
        }
    }

    public void handleEvent(ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent event) {
        // When auto-login is allowed, the current in-memory tokens are saved. Otherwise the
        // persisted map is replaced with LRUTokenMap.EMPTY_MAP, while the in-memory tokenMap keeps
        // its entries.
        if (ui.isAllowAutoLogin()) {
            persistTokenStore();
        } else {
            clearTokenStore();
        }
    }

    private synchronized void persistTokenStore() {
        this.serviceModel.setLRUTokenMap(this.tokenMap);
        this.serviceModel.save();
    }

    private synchronized void clearTokenStore() {
        this.serviceModel.setLRUTokenMap(LRUTokenMap.EMPTY_MAP);
        this.serviceModel.save();
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public synchronized void add(AuthToken token) {
        // Each token maps to true, and every add writes and saves the whole map.
        this.tokenMap.put(token, true);
        persistTokenStore();
    }

    public synchronized Boolean get(AuthToken token) {
        return this.tokenMap.get(token);
    }

    public synchronized void remove(AuthToken token) {
        this.tokenMap.remove(token);
        persistTokenStore();
        // The listener runs after the save, and it runs even when the token was not in the map.
        // The listener also stays registered afterwards.
        notifyListener(token);
    }

    public synchronized boolean contains(AuthToken token) {
        return this.tokenMap.containsKey(token);
    }

    public synchronized void clear() {
        // Removes entries through the iterator and notifies each token in turn, then saves once at
        // the end rather than once per entry.
        final Iterator<Map.Entry<AuthToken, Boolean>> iter = this.tokenMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<AuthToken, Boolean> entry = iter.next();
            iter.remove();
            notifyListener(entry.getKey());
        }
        persistTokenStore();
    }

    public synchronized void putAll(LRUTokenMap map) {
        this.tokenMap.putAll(map);
        persistTokenStore();
    }

    // Listeners and notifications

    void notifyListener(AuthToken token) {
        IAuthTokenRemovedListener listener = listeners.get(token);
        if (listener != null) {
            listener.onRemoved();
        }
    }

    public void registerAuthTokenRemovedListener(AuthToken token, IAuthTokenRemovedListener listener) {
        // One listener per token: registering again replaces the previous one, and
        // ConcurrentHashMap rejects a null listener with NullPointerException.
        listeners.put(token, listener);
    }

    public void unregisterAuthTokenRemovedListener(AuthToken token) {
        listeners.remove(token);
    }

    /**
     * Tokens compare by character content, so new AuthToken("abc") equals new
     * AuthToken("abc".toCharArray()) and both find the same map entry.
     */
    public static class AuthToken implements Serializable {

        private static final long serialVersionUID = -8619231026550212828L;
        private char[] value;

        public AuthToken(char[] inValue) {
            // Keeps the caller's array without copying; getValue returns that same array.
            this.value = inValue;
        }

        public AuthToken(String inValue) {
            this.value = inValue.toCharArray();
        }

        public char[] getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AuthToken authToken = (AuthToken) o;

            if (!Arrays.equals(value, authToken.value)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }

    public interface IAuthTokenRemovedListener {
        void onRemoved();
    }
}
