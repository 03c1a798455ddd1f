/*
 * Immutable event pairing the sending object with one element, both kept as untyped Object
 * references; getName returns "LoadTreeChildrenEvent".
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

public class LoadTreeChildrenEvent implements IEvent {
    private final Object source;
    private final Object element;

    public LoadTreeChildrenEvent(final Object source, final Object element) {
        this.source = source;
        this.element = element;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    /**
     * Returns the element exactly as given to the constructor, which may be null.
     */
    public Object getElement() {
        return this.element;
    }
}
