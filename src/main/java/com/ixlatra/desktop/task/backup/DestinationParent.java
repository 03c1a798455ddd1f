/*
 * Tracks the controls shown in a backup panel and forgets each one when it is disposed. Its layout
 * method asks each tracked control's AppComposite parent to lay out its controls, then lays out
 * the panel composite. It also holds a shared name column width, which only grows and is capped at
 * 140, and a delay-layout flag that callers set and read.
 */
package com.ixlatra.desktop.task.backup;

import com.renrilin.swt.component.AppComposite;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DestinationParent {

    private final AppComposite parent;
    /**
     * A set, so adding a control twice keeps one entry, though each add registers another dispose
     * listener.
     */
    private Set<Control> controls = new HashSet<Control>();
    private boolean delayLayout = false;
    private int nameWidth = 50; // widest name seen so far, capped at 140

    public DestinationParent(AppComposite parent) {
        this.parent = parent;
    }

    public void add(Control c) {
        // A control that is already disposed is skipped, since no dispose event would ever remove
        // it.
        if (c.isDisposed()) {
            return;
        }

        final DestinationParent self = this;
        c.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                self.controls.remove(c);
            }
        });

        controls.add(c);
    }

    public int getNameWidth() {
        return nameWidth;
    }

    /**
     * Returns true only when the width grows. With the width at 50, a 90-pixel control gives 90
     * and true. A 200-pixel control gives the cap of 140. A 30-pixel control leaves 50 and returns
     * false.
     */
    public boolean updateNameWidth(Control c) {
        int width = c.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        width = Math.max(this.nameWidth, width);
        width = Math.min(width, 140);
        if (this.nameWidth != width) {
            this.nameWidth = width;
            return true;
        }
        return false;
    }

    public Composite getParent() {
        return parent;
    }

    public void layoutChildren() {
        for (Control c : controls) {
            // Only parents that are AppComposite instances are asked to lay out their controls.
            if (c.getParent() instanceof AppComposite) {
                AppComposite parent = (AppComposite) c.getParent();
                parent.layoutControls();
            }
        }
    }

    public void layout() {
        layoutChildren();
        // Lays out the children first and then the panel composite.
        parent.layout();
    }

    public void setDelayLayout(boolean delayLayout) {
        this.delayLayout = delayLayout;
    }

    public boolean isDelayLayout() {
        return delayLayout;
    }

}
