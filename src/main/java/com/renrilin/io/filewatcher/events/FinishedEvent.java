package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * A group of file changes has been reported; the source is the watcher.
 */
public class FinishedEvent extends Event {
    private static final long serialVersionUID = 2204518930711265312L;

    public FinishedEvent(Object source) {
        super(source);
    }
}
