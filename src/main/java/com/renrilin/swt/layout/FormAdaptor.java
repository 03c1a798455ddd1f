/*
 * Gives FormEvent listeners empty handlers so subclasses override only the events they need.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Listener;

/**
 * Adapter for {@link FormEvent.Listener} with empty handlers.
 */
public abstract class FormAdaptor implements FormEvent.Listener {
    
    /**
     * Wraps this adapter; AbstractFormBuilder.addListeners registers this wrapper with its
     * publisher.
     */
    private final Listener listener = new Listener(this);
    
    public com.renrilin.event.Listener getListener() {
        return listener;
    }
            
    public void handleEvent(FormEvent.SubmitEvent event) {}

    public void handleEvent(FormEvent.ModifyEvent event) {}
    
    public void handleEvent(FormEvent.CancelEvent event) {}

}
