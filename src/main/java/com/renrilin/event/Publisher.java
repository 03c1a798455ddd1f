package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Sends events to listeners registered by event class, including listeners for a superclass or
 * interface of the event.
 */
@Deprecated
public class Publisher {

    private static final Logger log = LoggerFactory.getLogger(Publisher.class);

    /**
     * Each listener is stored once per event class; adding a listener that is equal to one already
     * there for the same class has no effect.
     */
    private final Multimap<Class<?>, IListener> eventToListeners = HashMultimap.create();

    public Publisher() {}

    /**
     * @return number of listeners listening to one or more events on the publisher
     */
    public int getNumListeners() {
        synchronized (eventToListeners) {
            // A listener registered for several classes is counted once.
            return Sets.newHashSet(eventToListeners.values()).size();
        }
    }

    /**
     * Runs the handlers on the caller's thread, and each listener is called at most once even when
     * several registered classes match the event.
     */
    public void send(IEvent event) {
        log.trace("event={}", event);
        // collect the handlers under the lock, then notify them outside of it
        Set<IListener> handlers = new HashSet<IListener>();
        synchronized (eventToListeners) {
            for (Class<?> eventType : eventToListeners.keySet()) {
                if (eventType.isInstance(event)) {
                    handlers.addAll(eventToListeners.get(eventType));
                }
            }
        }

        for (IListener listener : handlers) {
            try {
                listener.handleEvent(event);
            } catch (Throwable t) {
                log.error("Error handling event {} on listener {}", event, listener, t);
            }
        }
    }

    public final void addListener(IListener listener, Class<?>... eventClassTypes) {
        Preconditions.checkNotNull(listener, "Event listener is null");

        synchronized (eventToListeners) {
            for (Class<?> eventClz : eventClassTypes) {
                eventToListeners.put(eventClz, listener);
            }
        }
    }

    /**
     * Removes a given listener from all events for the publisher.
     */
    public final void removeListener(IListener listenerToRemove) {
        synchronized (eventToListeners) {
            Collection<IListener> allListeners = eventToListeners.values();
            Iterator<IListener> it = allListeners.iterator();

            while (it.hasNext()) {
                IListener listener = it.next();

                // Compares with equals, so for a Listener wrapper this removes every wrapper of
                // the same target.
                if (listener.equals(listenerToRemove)) {
                    it.remove();
                }
            }

        }
    }

    /**
     * Removes a given listener from a single event for the publisher.
     * 
     * @return if listener was removed from event list
     */
    public boolean removeListener(IListener listenerToRemove, Class<?> eventType) {
        synchronized (eventToListeners) {
            Collection<IListener> listenersForType = eventToListeners.get(eventType);

            return listenersForType.remove(listenerToRemove);
        }
    }

}
