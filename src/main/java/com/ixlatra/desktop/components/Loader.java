/*
 * Shows an animated loading image beside a hyperlink text label, and pairs the animation with a
 * Stopwatch. The stopwatch is reset when animation starts and stopped when it stops. Callers drive
 * it with start/stop or setRunning, set the text with setText, and can hide the image. Font and
 * colour setters are passed on to both children, and computeSize keeps the composite at least as
 * tall as the image.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AnimatedImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Stopwatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Link;

public class Loader extends AppComposite {

    private final AnimatedImage icon;
    private final Link label;
    /**
     * Reset by start and setRunning(true), stopped by stop and setRunning(false), and handed out
     * by getStopwatch.
     */
    private final Stopwatch stopWatch = new Stopwatch();
    private final GridFormBuilder form;

    public Loader(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);

        GridFormBuilder frm = new GridFormBuilder(this);
        frm.layout().compact().columns(2);

        ImageLoader loader = CPImage.getAnimatedGif("loader");
        icon = new AnimatedImage(this, loader);

        label = frm.createLink();

        // SWT puts the clicked anchor's href in event.text, so that href is what
        // LaunchBrowserAction opens.
        label.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                boolean secure = false;
                ActionManager.run(new LaunchBrowserAction(event.text, secure, false));
            }
        });

        // Kept in a field because start and hideIcon later toggle whether the icon takes part in
        // layout.
        form = new GridFormBuilder(this);
        form.layout().compact().columns(2).spacing(8);
        form.layout(label).align(SWT.DEFAULT, SWT.CENTER);
        form.layout(icon).align(SWT.DEFAULT, SWT.CENTER);
    }

    public int getHeight() {
        return icon.getSize().y;
    }

    public void start() {
        // Re-includes the icon, undoing any earlier hideIcon, before the stopwatch and animation
        // restart.
        form.layout(icon).include(true);
        stopWatch.reset();
        icon.start();
    }

    public void stop() {
        stopWatch.stop();
        icon.stop();
    }

    /**
     * Unlike start, this does not re-include a hidden icon; it only toggles the timing and the
     * animation.
     */
    public void setRunning(boolean running) {
        if (running) {
            stopWatch.reset();
        } else {
            stopWatch.stop();
        }
        icon.setRunning(running);
    }

    public boolean isRunning() {
        return icon.isRunning();
    }

    public void hideIcon() {
        form.layout(icon).include(false);
    }

    public void setText(String text, Object... objects) {
        String value = getString(text, objects);
        SWTUtil.setText(label, value);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        label.setFont(font);
        icon.setFont(font);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        icon.setBackground(color);
        label.setBackground(color);
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        icon.setForeground(color);
        label.setForeground(color);
    }

    public Stopwatch getStopwatch() {
        return stopWatch;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Example: if the children need 16 pixels of height but the image is 24 tall, the returned
        // height becomes 24.
        Point p = super.computeSize(wHint, hHint, changed);
        int loaderHeight = getHeight();
        p.y = Math.max(p.y, loaderHeight);
        return p;
    }

}
