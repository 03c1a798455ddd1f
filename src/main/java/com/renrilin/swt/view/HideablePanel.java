package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * A panel that the main window shows one at a time; the current panel may refuse to be hidden.
 */
public abstract class HideablePanel extends AppComposite {

    /**
     * Dynamic panels are created on request and disposed when another panel replaces them.
     */
    private boolean dynamic = false;

    public HideablePanel(Composite parent) {
        super(parent);
    }

    public HideablePanel(Composite parent, String id, int style) {
        super(parent, id, style);
    }

    /**
     * @return false to keep this panel showing, for example while it holds unsaved input
     */
    public abstract boolean hide();

    /**
     * Called with the event that asked for this panel, which may be null, just before it is shown.
     */
    public void onShow(IEvent event) {
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
