/*
 * Computes the top-left point that places an object inside a boundary by the layout's horizontal
 * and vertical alignment and margins. For example, with boundary width 100, object width 30 and
 * right margin 5, right alignment gives x 65, clamped at 0, while center gives 35 and ignores
 * margins. An alignment matching none of the branches leaves that coordinate at 0.
 */
package com.renrilin.swt.util;

import com.renrilin.swt.layout.LayoutData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/** Miscellaneous functions to help drawing elements. */
public abstract class DrawUtil
{

    /** Returns the preset position for the given object in the given boundary. */
    public static Point getPosition(LayoutData.Size object, LayoutData.Size boundary, LayoutData layout) {
        Point p = new Point(0, 0);

        // Horizontal
        if (layout.alignment.horizontal == SWT.LEFT) {
            p.x = layout.margin.left;
        } else if (layout.alignment.horizontal == SWT.RIGHT) {
            p.x = (boundary.width - object.width);
            p.x -= layout.margin.right;
            if (p.x < 0)
                p.x = 0;
        } else if (layout.alignment.horizontal == SWT.CENTER) {
            p.x = (boundary.width - object.width) / 2;
        }

        // Vertical
        if (layout.alignment.vertical == SWT.TOP) {
            p.y = layout.margin.top;
        } else if (layout.alignment.vertical == SWT.BOTTOM) {
            p.y = (boundary.height - object.height);
            p.y -= layout.margin.bottom;
            if (p.y < 0)
                p.y = 0;
        } else if (layout.alignment.vertical == SWT.CENTER) {
            p.y = (boundary.height - object.height) / 2;
        }

        return p;
    }
}
