/*
 * Immutable event carrying a sender and an integer result code; getName returns
 * "RegisterResultEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public class RegisterResultEvent implements IEvent {
    private final Object source;
    /**
     * Raw int result code, passed through without validation or mapping.
     */
    private final int    resultCode;

    public RegisterResultEvent(final Object source, final int resultCode) {
        this.source = source;
        this.resultCode = resultCode;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    public int getResultCode() {
        return resultCode;
    }

}
