package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Base class for task events. The no-argument constructor passes a null source to Event.
 */
public abstract class TaskEvent extends Event {

    private static final long serialVersionUID = 9007663669576315123L;

    /**
     * The source is always null for events built through this constructor.
     */
    public TaskEvent() {
        super(null /* source */);
    }

    /**
     * @param source Object related to the event
     */
    public TaskEvent(final Object source) {
        super(source);
    }

}
