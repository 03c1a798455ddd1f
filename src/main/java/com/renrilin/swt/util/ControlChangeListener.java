package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * Provides support to all modify events as they have similar callbacks
 */
public interface ControlChangeListener extends ModifyListener, SelectionListener
{

    /**
     * Receives every modify and selection event.
     */
    void handleModify(TypedEvent e);

}
