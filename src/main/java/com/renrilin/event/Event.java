package com.renrilin.event;

import java.io.Serializable;

/**
 * Base event: the object that raised it and a name taken from its class.
 */
public class Event implements IEvent, Serializable {

    private static final long serialVersionUID = -3585064328104528717L;

    private final transient Object source;

    public Event(Object source) {
        this.source = source;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return getName() + " source=" + source;
    }
}
