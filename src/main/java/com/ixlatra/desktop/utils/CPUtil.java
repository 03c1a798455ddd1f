package com.ixlatra.desktop.utils;

import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CPUtil {
    public static final Logger log = LoggerFactory.getLogger(CPUtil.class);

    /**
     * Creates a wrapping label. The text is looked up through CPText;
     * font and colour are only applied when given.
     */
    public static Label createLabel(Composite parent, String text, Font textFont, Color textColor) {
        // SWT.WRAP lets long text wrap when the layout limits the width.
        Label lbl = new Label(parent, SWT.WRAP);
        // text is a lookup key passed to CPText, not shown text; a null or empty key leaves the
        // label blank.
        if (LangUtils.hasValue(text)) {
            lbl.setText(CPText.getString(text));
        }
        if (textFont != null) {
            lbl.setFont(textFont);
        }
        if (textColor != null) {
            lbl.setForeground(textColor);
        }
        return lbl;
    }

    public static Label createLabel(Composite parent, String text, Font textFont) {
        return createLabel(parent, text, textFont, null);
    }

    public static Label createLabel(Composite parent, String text) {
        return createLabel(parent, text, null, null);
    }

    /**
     * Create a radio button.
     * 
     * If @param independant is true, the Button is placed in a new Composite of its own,
     * so it is not grouped with other radio buttons of the given parent.
     */
    public static Button createRadioButton(Composite parent, boolean independant) {
        if (independant) {
            // A new Composite gives the button its own group, because SWT radio buttons are
            // grouped with siblings under one parent. The FillLayout makes the button fill it.
            parent = new Composite(parent, SWT.NONE);
            parent.setLayout(new FillLayout());
        }
        return new Button(parent, SWT.RADIO);
    }

    public static Button createRadioButton(Composite parent) {
        return createRadioButton(parent, false);
    }
}
