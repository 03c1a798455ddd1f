package com.renrilin.swt.view;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A top level window around one shell that publishes events to its listeners. The contents are
 * built on the first open, once the subclass is fully constructed.
 */
public abstract class AppWindow extends Publisher {

    protected final Shell shell;
    private final IListener listener;
    private boolean contentsCreated = false;

    public AppWindow(Display display, int style) {
        shell = new Shell(display, style);
        listener = new UIListener(this, shell);
    }

    protected abstract void createContents();

    protected abstract Point getSize();

    protected abstract Point getMinSize();

    public Shell getShell() {
        return shell;
    }

    public IListener getListener() {
        return listener;
    }

    public void open() {
        open(null);
    }

    /**
     * Opens with the given bounds, or centered on the primary monitor at getSize() when bounds is
     * null.
     */
    public void open(Rectangle bounds) {
        if (!contentsCreated) {
            contentsCreated = true;
            createContents();
        }
        shell.setMinimumSize(getMinSize());
        if (bounds != null) {
            shell.setBounds(bounds);
        } else {
            final Point size = getSize();
            final Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
            shell.setBounds(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, size.x, size.y);
        }
        shell.layout(true, true);
        shell.open();
    }

    public boolean isOpen() {
        return !shell.isDisposed() && shell.isVisible();
    }

    /**
     * Brings the window back to the front, restoring it when minimized.
     */
    public void show() {
        shell.setMinimized(false);
        shell.setVisible(true);
        shell.forceActive();
    }

    public void close() {
        if (!shell.isDisposed()) {
            shell.close();
        }
    }
}
