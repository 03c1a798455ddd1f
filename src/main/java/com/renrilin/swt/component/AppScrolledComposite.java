package com.renrilin.swt.component;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * This component provides a consistent model for components to send/listen to
 * their own published events.  Child components can listen to parent component events,
 * or fire events themselves. 
 * 
 */
public class AppScrolledComposite extends ScrolledComposite {

    private final Publisher publisher = new Publisher();

    public AppScrolledComposite(final Composite parent, final int style) {
        super(parent, style);
    }

    /**
     * Listeners are registered per event class, and removing one drops it for every class.
     */
    public void addListener(final IListener listener, final Class eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void removeListener(final IListener listener) {
        publisher.removeListener(listener);
    }

    public void sendEvent(final IEvent event) {
        publisher.send(event);
    }

}
