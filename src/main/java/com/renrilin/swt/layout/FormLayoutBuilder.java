/*
 * Wraps a composite's FormLayout so its margins and spacing can be set through chained calls. The
 * constructor installs a fresh FormLayout when the composite has no layout or a different kind,
 * and every setter writes straight into that layout object. The two margin overloads work as
 * alternatives: each zeroes the fields the other one sets. In margin and spacing, a value of -1
 * leaves the matching field unchanged.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public class FormLayoutBuilder extends AbstractLayoutBuilder {

    private final FormLayout layout;

    public FormLayoutBuilder(Composite composite) {
        super(composite);
        if (getComposite().getLayout() == null || !(getComposite().getLayout() instanceof FormLayout))
            getComposite().setLayout(new FormLayout());
        layout = (FormLayout) getComposite().getLayout();
    }

    public FormLayoutBuilder compact() {
        margin(0, 0).spacing(0);
        return this;
    }

    public FormLayout getLayout() {
        return layout;
    }

    /**
     * The side margins are cleared even when width and height are both -1, so margin(-1, -1) still
     * drops any earlier per-side values.
     */
    public FormLayoutBuilder margin(int width, int height) {
        layout.marginLeft = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        if (width != -1)
            layout.marginWidth = width;
        if (height != -1)
            layout.marginHeight = height;
        return this;
    }

    public FormLayoutBuilder spacing(int spacing) {
        if (spacing != -1)
            layout.spacing = spacing;
        return this;
    }

    public FormLayoutBuilder margin(int left, int top, int right, int bottom) {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        if (left != -1)
            layout.marginLeft = left;
        if (top != -1)
            layout.marginTop = top;
        if (right != -1)
            layout.marginRight = right;
        if (bottom != -1)
            layout.marginBottom = bottom;
        return this;
    }

}
