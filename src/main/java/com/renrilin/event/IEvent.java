package com.renrilin.event;

/**
 * An event that a publisher hands to its listeners.
 */
public interface IEvent {

    public String getName();

    public Object getSource();
}
