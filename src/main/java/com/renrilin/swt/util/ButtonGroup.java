/*
 * Makes a set of check, radio or toggle buttons act as one exclusive choice, each button mapped to
 * a value. The group registers itself as the selection listener of every added button, unchecks
 * the others when one is checked, and then forwards a selection event to its own listeners;
 * setSelection and getSelection translate between values and button states.
 */
package com.renrilin.swt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

public class ButtonGroup<B extends Button, V> implements SelectionListener
{

    /**
     * This HashMap's iteration order decides which button wins when values repeat and which button
     * is handed to listeners.
     */
    private final Map<B, V>                   buttons           = new HashMap<B, V>();
    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    /** Creates a button group. */
    public ButtonGroup()
    {

    }

    public ButtonGroup<B, V> add(B button, V value) {
        // The asserts run only with assertions enabled; a null value would otherwise fail later in
        // the equals calls of setSelection.
        assert ((button.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0);
        assert (value != null);
        buttons.put(button, value);
        button.addSelectionListener(this);
        return this;
    }

    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void setSelection(V selectedId) {
        // Deselect all
        for (B button : buttons.keySet()) {
            V id = buttons.get(button);
            // A null selectedId matches no value, so every button ends up cleared.
            if (!id.equals(selectedId)) {
                button.setSelection(false);
            }
        }
        // Select the selected id
        for (B button : buttons.keySet()) {
            V id = buttons.get(button);
            if (id.equals(selectedId)) {
                button.setSelection(true);
                // When several buttons share a value, only the first in map order is checked.
                break;
            }
        }

    }

    public V getSelection() {
        for (B button : buttons.keySet()) {
            if (button.getSelection()) {
                // Returns the value of the first checked button in map order, or null when none is
                // checked.
                return buttons.get(button);
            }
        }
        return null;
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        // Do nothing
    }

    public void widgetSelected(SelectionEvent e) {
        // Check if this is a toggle widget and it isn't checked then do nothing
        if (e.widget instanceof Button && !((Button) e.widget).getSelection()) {
            return;
        }

        // Uncheck all the other toggles
        for (B button : buttons.keySet()) {
            if (button != e.getSource() && button.getSelection()) {
                button.setSelection(false);
            }
        }

        // Select this button
        for (B button : buttons.keySet()) {
            if (button == e.getSource() && !button.getSelection()) {
                button.setSelection(true);
                break;
            }
        }

        // Notify selection listeners
        if (buttons.size() > 0) {
            for (SelectionListener listener : selectionListeners) {
                Event ev = new Event();
                // Each listener gets a fresh event whose widget is the first button in map order,
                // not the clicked one; the chosen value is read through getSelection.
                ev.widget = buttons.keySet().iterator().next();
                SelectionEvent se = new SelectionEvent(ev);
                listener.widgetSelected(se);
            }
        }
    }

    /**
     * Enables or disabled all buttons in this group.
     */
    public void setEnabled(boolean b) {
        for (B button : buttons.keySet()) {
            button.setEnabled(b);
        }
    }
}
