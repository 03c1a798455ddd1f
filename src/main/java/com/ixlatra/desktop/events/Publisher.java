package com.ixlatra.desktop.events;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Publisher class that receives events and publishes them to interested listeners
 * 
 */
public class Publisher {
    private static final Logger log = LoggerFactory.getLogger(Publisher.class);

    /**
     * This is a zero-length array passed to toArray only to fix the result type as Class[].
     * toArray allocates a correctly sized array itself.
     */
    private static final Class<?>[] ClassType = new Class<?>[0];
    private static final PublisherListener[] publisherListenerType = new PublisherListener[0];

    private final Map<Class<?>, EventClass> eventClasses = new HashMap<Class<?>, EventClass>();
    /**
     * LinkedHashMap keeps listeners in the order they were registered. The key is the caller's
     * listener, so registering the same listener twice reuses one wrapper.
     */
    private final Map<IListener, PublisherListener> listeners = new LinkedHashMap<IListener, PublisherListener>();

    public void clear() {
        listeners.clear();
        eventClasses.clear();
    }

    public int getNumListeners() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    /**
     * Constructs an event of the given class with the given source and sends it to all
     * interested listeners.
     * 
     * @param eventClassName
     *            Name of the class that is an event
     * @param source
     *            What class is sending the event
     */
    @Deprecated
    public void send(final Class<?> eventClassName, final Object source) {
        Event event = null;
        try {
            final Constructor<?> c = eventClassName.getConstructor(Object.class);
            event = (Event) c.newInstance(source);
        } catch (Exception e) {
            log.error("Unable to send event", e);
        }
        send(event);
    }

    public void send(final IEvent event) {
        if (log.isTraceEnabled()) {
            log.trace("event=" + event);
        }
        sendEvent(event);
    }

    /**
     * Dispatch matches with isInstance, so an event reaches listeners registered for its class or
     * for any superclass or interface. For example, a listener registered for IEvent receives
     * every event.
     */
    protected final void sendEvent(final IEvent event) {
        Class<?>[] eventClasses;

        synchronized (this.eventClasses) {
            // The event classes are copied under the lock so that listeners can register new event
            // classes during dispatch without disturbing this loop.
            eventClasses = this.eventClasses.keySet().toArray(ClassType);
        }

        int len = eventClasses.length;
        Class<?> eventClassType;
        for (int i = 0; i < len; ++i) {
            eventClassType = eventClasses[i];
            if (eventClassType.isInstance(event)) {
                // This lookup runs outside the lock. The key comes from the snapshot, and the code
                // never removes entries from the map.
                EventClass eventClass = this.eventClasses.get(eventClasses[i]);
                eventClass.send(event);
            }
        }

    }

    final public void addListener(final IListener listener, final Class<?> eventClassType) {
        addListener(listener, new Class[] {
            eventClassType
        });
    }

    /**
     * Adds a listener for all given events
     * 
     * @param listener
     *            Generic listener to call when an event occurs
     * @param eventClassType
     *            What events the listener is interested in
     */
    final public void addListener(final IListener listener, final Class<?>... eventClassType) {
        // A null listener is rejected here, before any wrapper or registration is created.
        if (listener == null) {
            throw new RuntimeException("Listener Class is null");
        }

        PublisherListener pListener;

        synchronized (listeners) {
            pListener = listeners.get(listener);
            if (pListener == null) {
                pListener = new PublisherListener(listener);
                listeners.put(listener, pListener);
            }
        }

        // An empty varargs array registers the wrapper but subscribes it to no event class.
        for (Class<?> ec : eventClassType) {
            if (log.isTraceEnabled()) {
                log.trace("adding listener=" + listener + ", EventClass=" + ec);
            }
            pListener.startListening(ec);
        }

    }

    /**
     * Removes a listener as a listener for all events to be published
     * 
     * @param listener
     *            Generic listener
     */
    final public void removeListener(final IListener listener) {
        // Removing the wrapper from the map first means a later addListener call builds a fresh
        // wrapper.
        PublisherListener pListener = null;
        synchronized (listeners) {
            pListener = listeners.remove(listener);
        }
        if (pListener != null) {
            if (log.isTraceEnabled()) {
                log.trace("removeListener(): listener=" + pListener.name);
            }
            pListener.stopListening();
        }
    }

    //
    //
    // Inner Classes
    //
    //

    /*
     * Class that manages a particular listener
     */
    class PublisherListener {
        private final IListener listener;
        // The events this listener is interested in
        private final HashSet<EventClass> eventClasses = new HashSet<EventClass>(3);
        private final String name;

        /**
         * Wraps the given listener
         * 
         * @param listener
         *            Listener to notify of events
         */
        public PublisherListener(final IListener listener) {
            this.listener = listener;
            this.name = listener.getClass().getName();
        }

        /**
         * Throwable is caught and only logged, so one failing listener neither stops delivery to
         * the others nor loses its registration.
         */
        public final void send(final IEvent event) {
            try {
                listener.handleEvent(event);
            } catch (Throwable e) {
                log.error("Error handling event= " + event + ".  Removing listener and rethrowing cause...", e);
            }
        }

        /**
         * Adds itself as a listener for the given event class.
         */
        public final void startListening(final Class<?> eventClassType) {
            EventClass eventClass;
            // There is one EventClass per event type, shared by all listeners and created on the
            // first subscription.
            synchronized (Publisher.this.eventClasses) {
                eventClass = Publisher.this.eventClasses.get(eventClassType);
                if (eventClass == null) {
                    eventClass = new EventClass(eventClassType);
                    Publisher.this.eventClasses.put(eventClassType, eventClass);
                }
            }
            synchronized (this) {
                // The set check keeps a repeated startListening call for the same type from
                // subscribing twice and delivering duplicates.
                if (!eventClasses.contains(eventClass)) {
                    eventClasses.add(eventClass);
                    eventClass.addListener(this);
                }
            }
        }

        /**
         * Stops listening
         */
        public final void stopListening() {
            // This detaches the wrapper from every type it joined. The EventClass entries stay in
            // the publisher even when they are left empty.
            synchronized (this) {
                for (EventClass eventClass : eventClasses) {
                    eventClass.removeListener(this);
                }
            }
        }

    }

    /**
     * One of these classes is constructed per event class. Each listener is stored per event class
     * so that events are not sent to listeners that are not interested in that event.
     * 
     */
    class EventClass {
        private final HashSet<PublisherListener> listeners = new HashSet<PublisherListener>();;
        private final String name;

        /**
         * Constructs an EventClass object
         * 
         * @param eventClassType
         *            Name of the class
         */
        public EventClass(final Class<?> eventClassType) {
            if (eventClassType == null) {
                throw new RuntimeException("Null event class type given");
            }
            this.name = eventClassType.getName();
        }

        public final void send(final IEvent event) {
            // Listeners are copied under the lock so that handlers may add or remove listeners
            // while an event is being delivered.
            PublisherListener[] listeners = getListeners();

            for (PublisherListener element : listeners) {
                element.send(event);
            }
        }

        public final PublisherListener[] getListeners() {
            PublisherListener[] listeners;
            synchronized (this) {
                listeners = this.listeners.toArray(publisherListenerType);
            }
            return listeners;
        }

        public void addListener(final PublisherListener pListener) {
            synchronized (this) {
                listeners.add(pListener);
            }
        }

        public void removeListener(final PublisherListener pListener) {
            synchronized (this) {
                listeners.remove(pListener);
            }
        }

        /**
         * Identity is the owning publisher plus the class name, matching equals, so the HashSet of
         * EventClass objects de-duplicates by type.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final EventClass other = (EventClass) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "EventClass (" + name + ")";
        }

        private Publisher getOuterType() {
            return Publisher.this;
        }

    }

}
