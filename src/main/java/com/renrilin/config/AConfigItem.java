package com.renrilin.config;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.Publisher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * State shared by config items and maps: the locked and publish flags, and the listeners that get
 * a new instance of their event class whenever the item is modified. Listeners are not serialized.
 */
public abstract class AConfigItem implements IPublisher, Serializable {

    private static final long serialVersionUID = -2262455342453446392L;

    private static final Logger log = LoggerFactory.getLogger(AConfigItem.class);

    private boolean locked;
    private boolean publish;

    private transient Publisher publisher;
    private transient Set<Class<?>> eventTypes;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public synchronized void addListener(IListener listener, Class eventType) {
        if (publisher == null) {
            publisher = new Publisher();
            eventTypes = new LinkedHashSet<Class<?>>();
        }
        publisher.addListener(listener, eventType);
        eventTypes.add(eventType);
    }

    public synchronized void removeListener(IListener listener) {
        if (publisher != null) {
            publisher.removeListener(listener);
        }
    }

    /**
     * Sends a new event of each registered class to its listeners, on the caller's thread.
     */
    protected void notifyModified() {
        Publisher pub;
        Class<?>[] types;
        synchronized (this) {
            if (publisher == null) {
                return;
            }
            pub = publisher;
            types = eventTypes.toArray(new Class<?>[eventTypes.size()]);
        }
        for (Class<?> type : types) {
            try {
                pub.send((IEvent) type.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                log.warn("Unable to create modified event {} for {}", type, this, e);
            }
        }
    }
}
