package com.renrilin.swt.view;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A canvas that publishes events to its listeners, the painted counterpart of AppComposite.
 */
public class AppCanvas extends Canvas {

    private final Publisher publisher = new Publisher();
    private final IListener listener = new UIListener(this);

    public AppCanvas(Composite parent, int style) {
        super(parent, style);
    }

    public void addListener(IListener l, Class<?> eventClassType) {
        publisher.addListener(l, eventClassType);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    public IListener getListener() {
        return listener;
    }
}
