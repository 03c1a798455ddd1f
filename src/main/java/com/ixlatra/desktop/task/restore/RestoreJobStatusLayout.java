package com.ixlatra.desktop.task.restore;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out a label & button such that the label is within the available space. The button always gets its preferred width.
 */
public class RestoreJobStatusLayout extends Layout {

    /**
     * Always true, so the preferred sizes are measured again on every pass and the cache fields
     * only last within one call.
     */
    private final boolean alwaysFlushCache = true;
    private Point prefLabelSize;
    private Point prefButtonSize;

    private Rectangle cacheLabelSize;

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Point size = layout(composite, false, 0, 0, wHint, hHint, flushCache);
        if (wHint != -1) {
            size.x = wHint;
        }
        if (hHint != -1) {
            size.y = hHint;
        }
        return size;
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle clientRect = composite.getClientArea();
        layout(composite, true, clientRect.x, clientRect.y, clientRect.width, clientRect.height, flushCache);
    }

    /**
     * Expects exactly two children: the label first, then the button. Called with move false, it
     * only measures for computeSize.
     */
    private Point layout(Composite composite, boolean move, int x, int y, int width, int height, boolean flushCache) {
        Rectangle clientRect = new Rectangle(x, y, width, height);
        final Control[] children = composite.getChildren();
        Control label = children[0];
        Control button = children[1];
        flushCache = alwaysFlushCache || flushCache;
        if (flushCache) {
            flushCache(label, button);
        }
        if (prefLabelSize == null) {
            prefLabelSize = label.computeSize(-1, -1);
        }
        if (prefButtonSize == null) {
            prefButtonSize = button.computeSize(-1, -1);
        }
        /* The ideal width allots all space for both the label and the button. */
        int firstWidth = prefLabelSize.x;
        // Any shortfall comes out of the label alone. Example: label 300, button 20, client 250
        // means the label gets 230. With a 4-pixel gap the button then starts at 234 and can reach
        // past the client edge.
        final int prefWidth = prefLabelSize.x + prefButtonSize.x;
        if (clientRect.width != -1 && clientRect.width < prefWidth) {
            firstWidth -= (prefWidth - clientRect.width);
        }
        if (cacheLabelSize == null || cacheLabelSize.width != firstWidth) {
            // The label is measured at its given width so a wrapping Link reports its wrapped
            // height. The taller of that height and the button's height becomes the composite
            // height.
            final Point size = label.computeSize(firstWidth, -1);
            cacheLabelSize = new Rectangle(0, 0, firstWidth, size.y);
        }
        Rectangle buttonRect = new Rectangle(firstWidth + 4, 0, prefButtonSize.x, prefButtonSize.y);

        if (move) {
            label.setBounds(cacheLabelSize);
            button.setBounds(buttonRect);
        }
        return new Point(cacheLabelSize.width + buttonRect.width + 4, Math.max(cacheLabelSize.height, buttonRect.height));
    }

    private void flushCache(Control label, Control button) {
        prefLabelSize = null;
        prefButtonSize = null;
        cacheLabelSize = null;
    }
}
