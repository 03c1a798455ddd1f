/*
 * Base class for desktop actions. Each action also acts as its own event and listener, and it gets
 * a UI-thread message proxy bound to the display of the thread that builds it.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractAction extends Action implements IEvent, IListener {

    /**
     * Display.getCurrent() returns null when the constructing thread is not an SWT UI thread, so
     * actions should be built on the UI thread.
     */
    private final IListener listener = new UIListener(this, Display.getCurrent());

    protected final UIMessageReceiverProxy responseProxy;

    public AbstractAction() {
        super();
        // The proxy is bound to the constructing thread's display, and if that display is null the
        // proxy drops every response.
        responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    }


    public String getName() {
        // Fully qualified class name, for example "com.ixlatra.desktop.actions.ShowHistoryAction".
        return getClass().getName();
    }

    public Object getSource() {
        return this;
    }

    /**
     * Events are forwarded to the UIListener built with this action and the current display.
     */
    public void handleEvent(IEvent event) {
        listener.handleEvent(event);
    }
}
