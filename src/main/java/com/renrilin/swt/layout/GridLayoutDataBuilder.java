/*
 * Edits a control's GridData in place and creates it when it is missing. The constructor makes
 * sure the parent uses a GridLayout and throws when the parent uses another layout. The field
 * named formData holds a GridData; each setter writes straight into it and returns the builder for
 * chaining.
 */
package com.renrilin.swt.layout;

import com.renrilin.exception.DebugRuntimeException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GridLayoutDataBuilder extends AbstractLayoutDataBuilder {

    private final GridData formData;

    /**
     * The GridData built here belongs to no control and is reachable only through data().
     */
    public GridLayoutDataBuilder() {
        super(null);
        formData = new GridData();
    }

    public GridLayoutDataBuilder(Control us) {
        super(us);
        Composite parent = getControl().getParent();
        if ((parent.getLayout() != null) && !(parent.getLayout() instanceof GridLayout))
            throw new DebugRuntimeException("Unable to use GridData, parent is not a GridLayout.", "parent.layout="
                                            + parent.getLayout());
        if (parent.getLayout() == null)
            parent.setLayout(new GridLayout());
        // An existing GridData is reused, so settings made by earlier builders survive.
        if ((getControl().getLayoutData() == null) || !(getControl().getLayoutData() instanceof GridData))
            getControl().setLayoutData(new GridData());
        formData = (GridData) getControl().getLayoutData();
    }

    public static GridLayoutDataBuilder create(Control us) {
        return new GridLayoutDataBuilder(us);
    }

    public static GridLayoutDataBuilder create(GridFormBuilder form) {
        return new GridLayoutDataBuilder(form.getComposite());
    }

    public GridLayoutDataBuilder span(int columns) {
        return span(columns, 1);
    }

    /**
     * Both values replace any earlier span; span(n) sets the row span to 1.
     */
    public GridLayoutDataBuilder span(int columns, int rows) {
        formData.horizontalSpan = columns;
        formData.verticalSpan = rows;
        return this;
    }


    /**
     * A value of -1 is SWT.DEFAULT, which leaves that dimension to the control's preferred size.
     */
    public GridLayoutDataBuilder size(int width, int height) {
        formData.widthHint = width;
        formData.heightHint = height;
        return this;
    }

    public GridLayoutDataBuilder align(int horizontal, int vertical) {
        formData.horizontalAlignment = horizontal;
        formData.verticalAlignment = vertical;
        return this;
    }

    public GridLayoutDataBuilder indent(int horizontal, int vertical) {
        formData.horizontalIndent = horizontal;
        formData.verticalIndent = vertical;
        return this;
    }

    public GridLayoutDataBuilder indentX(int horizontal) {
        formData.horizontalIndent = horizontal;
        return this;
    }

    public GridLayoutDataBuilder indentY(int vertical) {
        formData.verticalIndent = vertical;
        return this;
    }

    /**
     * Grabbing space in a direction forces FILL alignment. Turning grabbing off resets a FILL
     * alignment to SWT.DEFAULT but keeps any other alignment. Example: after align(CENTER, FILL),
     * fill(false, false) keeps CENTER horizontally and resets the vertical alignment.
     */
    public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
        formData.grabExcessHorizontalSpace = horizontal;
        if (horizontal)
            formData.horizontalAlignment = GridData.FILL;
        else if (formData.horizontalAlignment == GridData.FILL)
            formData.horizontalAlignment = SWT.DEFAULT;
        formData.grabExcessVerticalSpace = vertical;
        if (vertical)
            formData.verticalAlignment = GridData.FILL;
        else if (formData.verticalAlignment == GridData.FILL)
            formData.verticalAlignment = SWT.DEFAULT;
        return this;
    }

    /**
     * Only the indents are cleared; span, size and alignment stay as they were.
     */
    public GridLayoutDataBuilder compact() {
        return indent(0, 0);
    }

    public GridData data() {
        return formData;
    }

    /**
     * With exclude set, GridLayout skips the control entirely so it takes no cell, whereas visible
     * only hides it.
     */
    public GridLayoutDataBuilder include(boolean include) {
        getControl().setVisible(include);
        formData.exclude = !include;
        return this;
    }

    public GridLayoutDataBuilder visible(boolean visible) {
        getControl().setVisible(visible);
        return this;
    }
}
