package com.renrilin.config;

import com.renrilin.event.Event;

/**
 * Base of the events a config item sends when its value changes; each listener names the subclass
 * it wants when it registers.
 */
public class AConfigItemModifiedEvent extends Event {

    private static final long serialVersionUID = 6815722372766010227L;

    public AConfigItemModifiedEvent() {
        super(null);
    }
}
