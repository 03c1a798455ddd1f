package com.renrilin.event;

/**
 * Registers listeners for event classes.
 */
public interface IPublisher {

    public void addListener(IListener listener, Class eventType);

    /**
     * Removes all occurrences of the given listener for all events for the publisher.
     */
    public void removeListener(IListener listener);

}
