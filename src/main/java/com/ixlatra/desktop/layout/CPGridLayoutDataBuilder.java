/*
 * Grid layout data builder for desktop forms. Both constructors only delegate to the base builder.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Control;

public class CPGridLayoutDataBuilder extends GridLayoutDataBuilder {

    public CPGridLayoutDataBuilder() {
        super();
    }

    public CPGridLayoutDataBuilder(Control us) {
        super(us);
    }

}
