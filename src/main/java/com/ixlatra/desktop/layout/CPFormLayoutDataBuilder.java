/*
 * Form layout data builder for desktop forms. The constructors bound to a control or a form set
 * the spacing to zero, while the no-argument constructor keeps the base defaults.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.FormLayoutDataBuilder;

import org.eclipse.swt.widgets.Control;

public class CPFormLayoutDataBuilder extends FormLayoutDataBuilder {

    public CPFormLayoutDataBuilder() {
        super();
    }

    public CPFormLayoutDataBuilder(Control us) {
        super(us);

        spacing(0, 0);
    }

    public CPFormLayoutDataBuilder(FormBuilder form) {
        super(form);

        spacing(0, 0);
    }
}
