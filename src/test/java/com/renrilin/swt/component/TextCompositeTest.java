package com.renrilin.swt.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.util.concurrent.atomic.AtomicBoolean;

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
            final TextLayout layout = layoutOf(text);
            final TextStyle last = layout.getStyle(layout.getText().length() - 1);
            assertTrue(last != null && red.equals(last.foreground) && last.underline, String.valueOf(last));
        } finally {
            display.dispose();
        }
    }

    @Test
    void aLinkWithNoClosingTagStaysTextAndTheStylesAfterItStayInPlace() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        final Display display = new Display();
        try {
            final TextComposite text = new TextComposite(new AppComposite(new Shell(display), "test", SWT.NONE));
            text.setText("go <a href=x>on <u>under</u>");
            final TextLayout layout = layoutOf(text);
            assertEquals("go <a href=x>on under", layout.getText());
            assertTrue(layout.getStyle(layout.getText().length() - 1).underline);
            assertEquals(0, text.getChildren().length);
        } finally {
            display.dispose();
        }
    }

    @Test
    void newTextOnAShownWidgetIsPaintedAgain() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        final Display display = new Display();
        try {
            final Shell shell = new Shell(display);
            final TextComposite text = new TextComposite(new AppComposite(shell, "test", SWT.NONE));
            text.getParent().setSize(300, 100);
            text.setSize(300, 100);
            text.setText("old");
            shell.setSize(320, 140);
            shell.open();
            pump(display, new AtomicBoolean(), 1000);
            final AtomicBoolean painted = new AtomicBoolean();
            text.addListener(SWT.Paint, e -> painted.set(true));
            text.setText("new");
            pump(display, painted, 3000);
            assertTrue(painted.get());
        } finally {
            display.dispose();
        }
    }

    private static void pump(final Display display, final AtomicBoolean until, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!until.get() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static TextLayout layoutOf(final TextComposite text) throws Exception {
        final Field field = TextComposite.class.getDeclaredField("textLayout");
        field.setAccessible(true);
        return (TextLayout) field.get(text);
    }
}
