/*
 * Places the main shell's children by index, so it depends on the creation order in MainWindow.
 * The logo goes top right, and the left column below it at the width stored as its Integer layout
 * data. The detail panel fills the rest, and the detail area is inset inside the detail panel.
 */
package com.ixlatra.desktop.view;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class MainWindowLayout extends Layout {

    private interface Margin {
        int TOP = 0;
        int BOTTOM = 7;
        int LEFT = 8;
        int RIGHT = 8;
    }

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
        return new Point(100, 100);
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        final Rectangle rect = composite.getClientArea();

        final Control[] children = composite.getChildren();

        // RESIZE ALL CONTENTS

        // TOP PANEL (logo)
        final int width = rect.width - Margin.LEFT - Margin.RIGHT;

        final Control top = children[0];
        final Point size = top.computeSize(width, -1);
        // The logo is right-aligned against the full client width, so the right margin does not
        // apply to it.
        final int x = rect.width - size.x;
        top.setBounds(new Rectangle(x, Margin.TOP, size.x, size.y));

        final int logoBottom = top.getBounds().height + Margin.TOP;

        // BOTTOM PANEL (unused)
        final int bottomHeight = 0;

        // LEFT PANEL (tabs)
        final Control left = children[1];
        // The cast fails if the left column's layout data is not an Integer.
        final int leftWidth = (Integer) left.getLayoutData();

        final int leftHeight = rect.height - logoBottom - bottomHeight;

        left.setBounds(new Rectangle(Margin.LEFT, logoBottom, leftWidth, leftHeight));

        final int leftRight = left.getBounds().width + Margin.LEFT;

        // RIGHT PANEL (content)
        final Control right = children[3];

        final int rightWidth = rect.width - leftRight - Margin.RIGHT;
        final int rightHeight = rect.height - logoBottom - Margin.BOTTOM - bottomHeight;

        right.setBounds(leftRight, logoBottom, rightWidth, rightHeight);

        final Control viewPort = children[2];
        final int vpX = right.getBounds().x + 20;
        final int vpY = right.getBounds().y + 8;
        final int vpWidth = right.getBounds().width - 30;
        final int vpHeight = right.getBounds().height - 20;
        // Example: an 800 by 600 client area, a 200 by 60 logo and a left width of 200 give the
        // left column (8, 60, 200, 540), the detail panel (208, 60, 584, 533) and the detail area
        // (228, 68, 554, 513).
        viewPort.setBounds(vpX, vpY, vpWidth, vpHeight);
    }
}
