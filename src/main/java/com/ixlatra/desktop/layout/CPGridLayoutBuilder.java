/*
 * Grid layout builder preset to the shared desktop margin on both axes, with text spacing between
 * cells.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

public class CPGridLayoutBuilder extends GridLayoutBuilder {

    public CPGridLayoutBuilder(Composite composite) {
        super(composite);
        margin(CPLayout.MARGIN, CPLayout.MARGIN).spacing(CPLayout.SPACING_TEXT);
    }
}
