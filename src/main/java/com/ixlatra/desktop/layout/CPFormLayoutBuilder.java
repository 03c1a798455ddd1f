/*
 * Form layout builder preset to the shared desktop margin on both axes, with text spacing between
 * controls.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormLayoutBuilder;

public class CPFormLayoutBuilder extends FormLayoutBuilder {

    public CPFormLayoutBuilder(AppComposite composite) {
        super(composite);

        margin(CPLayout.MARGIN, CPLayout.MARGIN).spacing(CPLayout.SPACING_TEXT);
    }

}
