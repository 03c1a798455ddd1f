package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A borderless popup shell over a parent shell. show() blocks until the popup is hidden, either by
 * the control itself or by a click outside it; the control stays alive so its values can be read
 * afterwards.
 */
public abstract class PopupControl {

    private final Shell shell;
    private final Control control;

    public PopupControl(Shell parent) {
        shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);
        control = createControl(shell);
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellDeactivated(ShellEvent e) {
                shell.setVisible(false);
            }
        });
    }

    protected abstract Control createControl(Shell shell);

    public Control getControl() {
        return control;
    }

    /**
     * @param rect position in the parent shell's client area; a width or height of -1 takes the
     *            popup's preferred size
     */
    protected void show(Rectangle rect) {
        final Point size = shell.computeSize(rect.width, rect.height);
        final Point location = shell.getParent().toDisplay(rect.x, rect.y);
        shell.setBounds(location.x, location.y, size.x, size.y);
        shell.open();
        final Display display = shell.getDisplay();
        while (!shell.isDisposed() && shell.isVisible()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
