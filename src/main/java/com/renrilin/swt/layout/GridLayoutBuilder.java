/*
 * Wraps a composite's GridLayout, installing a new one when the composite has none or a different
 * kind. Columns, spacing and margins are set through chained calls that write straight into that
 * layout. The per-side margins and the width/height margins clear each other, because GridLayout
 * adds the two together. Unlike the form builder, -1 is stored as given.
 */
package com.renrilin.swt.layout;

import java.util.List;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GridLayoutBuilder extends AbstractLayoutBuilder {

    private final GridLayout layout;

    public GridLayoutBuilder(Composite composite) {
        super(composite);
        if (getComposite().getLayout() == null || !(getComposite().getLayout() instanceof GridLayout))
            getComposite().setLayout(new GridLayout());
        layout = (GridLayout) getComposite().getLayout();
    }

    public static GridLayoutBuilder create(Composite composite) {
        return new GridLayoutBuilder(composite);
    }

    public GridLayoutBuilder compact() {
        margin(0, 0).spacing(0, 0);
        return this;
    }

    public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        return this;
    }

    /**
     * Same as the four-int overload, but the four sides are read from a Margin value.
     */
    public GridLayoutBuilder margin(LayoutData.Margin margins) {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = margins.left;
        layout.marginTop = margins.top;
        layout.marginRight = margins.right;
        layout.marginBottom = margins.bottom;
        return this;
    }

    public GridLayoutBuilder margin(int width, int height) {
        layout.marginLeft = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        layout.marginWidth = width;
        layout.marginHeight = height;
        return this;
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = horizontal;
        layout.verticalSpacing = vertical;
        return this;
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    public GridLayoutBuilder makeColumnsEqualWidth(boolean equal) {
        layout.makeColumnsEqualWidth = equal;
        return this;
    }

    public GridLayout getLayout() {
        return layout;
    }

    public GridLayoutBuilder spacing(int spacing) {
        spacing(spacing, spacing);
        return this;
    }


    /**
     * Looks up the controls registered under group and includes or excludes each one from the
     * grid. Each control's parent must have a GridLayout or no layout, otherwise
     * GridLayoutDataBuilder throws.
     */
    public void include(boolean include, Enum group) {
        List<Control> controls = getGroupControls(group);
        for (Control c : controls) {
            GridLayoutDataBuilder.create(c).include(include);
        }
    }
}
