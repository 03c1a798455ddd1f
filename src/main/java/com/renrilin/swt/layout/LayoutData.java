package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Alignment and margins for an element drawn inside a boundary, as read by DrawUtil.getPosition.
 */
public class LayoutData implements Cloneable {

    public Alignment alignment = new Alignment();
    public Margin margin = new Margin();

    public LayoutData align(int horizontal, int vertical) {
        alignment.horizontal = horizontal;
        alignment.vertical = vertical;
        return this;
    }

    public LayoutData margin(int left, int top, int right, int bottom) {
        margin = new Margin(left, top, right, bottom);
        return this;
    }

    /**
     * Copies the alignment and margins too, so changing the copy leaves this one as it is.
     */
    @Override
    public Object clone() {
        LayoutData copy = new LayoutData();
        copy.align(alignment.horizontal, alignment.vertical);
        copy.margin(margin.left, margin.top, margin.right, margin.bottom);
        return copy;
    }

    public static class Alignment {
        public int horizontal = SWT.LEFT;
        public int vertical = SWT.TOP;
    }

    public static class Margin {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Margin() {
        }

        public Margin(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void add(Margin other) {
            left += other.left;
            top += other.top;
            right += other.right;
            bottom += other.bottom;
        }
    }

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Size(Point p) {
            set(p);
        }

        public void set(Point p) {
            width = p.x;
            height = p.y;
        }

        public void set(Rectangle r) {
            width = r.width;
            height = r.height;
        }
    }
}
