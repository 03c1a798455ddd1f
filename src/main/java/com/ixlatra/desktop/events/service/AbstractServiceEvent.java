/*
 * Base for service events that add a success flag and a set of integer error codes to the sender
 * kept by Event.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

import java.util.HashSet;
import java.util.Set;

/**
 * Should not be directly instantiated
 */
public abstract class AbstractServiceEvent extends Event implements IServiceEvent {

    private static final long serialVersionUID = 6192226345438852809L;

    private final boolean success;
    private final Set<Integer> errors;

    /**
     * @param source
     *            Object related to the event
     */
    public AbstractServiceEvent(final Object source, final boolean success, final Set<Integer> errors) {
        super(source);
        this.success = success;
        this.errors = errors;
    }

    public Set<Integer> getErrors() {
        // A null set yields a new empty set on every call, so callers need no null check; a
        // non-null set is returned as passed, uncopied.
        if (errors == null) {
            return new HashSet<Integer>();
        }
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

}
