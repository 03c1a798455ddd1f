package com.renrilin.event;

/**
 * Receives the events it was registered for.
 */
public interface IListener {

    public void handleEvent(IEvent event);
}
