/*
 * Wraps a long event identifier, created only through of(long).
 */
package com.renrilin.keys;

/**
 * Uniquely identifies an event.
 */
public class EventUid extends AbstractGuid<EventUid> {

    private static final long serialVersionUID = 5325592954658362103L;

    public static EventUid of(final long uid) {
        return new EventUid(uid);
    }

    private EventUid(final long eventUid) {
        super(eventUid);
    }
}
