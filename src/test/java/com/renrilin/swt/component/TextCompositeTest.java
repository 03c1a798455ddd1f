package com.renrilin.swt.component;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TextCompositeTest {

    @Test
    void theTextAfterTheLastTagKeepsTheColourAndTheOpenStyle() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        final Display display = new Display();
        try {
            final TextComposite text = new TextComposite(new AppComposite(new Shell(display), "test", SWT.NONE));
            final Color red = display.getSystemColor(SWT.COLOR_RED);
            text.setForeground(red);
            text.setText("plain <b>bold</b> <u>underlined");
            final Field field = TextComposite.class.getDeclaredField("textLayout");
            field.setAccessible(true);
            final TextLayout layout = (TextLayout) field.get(text);
            final TextStyle last = layout.getStyle(layout.getText().length() - 1);
            assertTrue(last != null && red.equals(last.foreground) && last.underline, String.valueOf(last));
        } finally {
            display.dispose();
        }
    }
}
