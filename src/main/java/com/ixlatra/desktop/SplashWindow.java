/*
 * Shows a borderless startup window the exact size of the splash image, holding a logo, the
 * version, a hidden status message and a hidden yes/no row. The show methods post their widget
 * changes to the display thread with asyncExec, checking for disposal both before posting and when
 * the code runs. Choosing yes shows the connect-failed prompt and sends a RetryEvent to listeners
 * added through addListeners; choosing no closes the whole display. Pressing Escape closes the
 * window.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class SplashWindow extends AppWindow implements FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(SplashWindow.class);

    /**
     * Returned by getListener; it is built from this window and its shell.
     */
    private final IListener listener;
    /**
     * Both are created hidden in createContents and must exist before any show method's queued
     * code runs, since that code uses them.
     */
    private Loader message;
    private SubmitForm submit;

    /**
     * Taken from the splash image in the constructor; getSize and getMinSize both return it, so
     * the window matches the image.
     */
    private Point splashImageSize;

    public SplashWindow(Display display) {
        super(display, SWT.NO_TRIM);
        final SplashWindow self = this;
        // Ended at the end of createContents, so the timing covers everything from construction
        // through building the contents.
        AppTimer.begin("SplashWindow");
        // Mac skips setting the window icon images.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            this.shell.setImages(CPImage.getApplicationImages());
        }

        final String applicationName = CPText.getAppName();
        if (LangUtils.hasValue(applicationName)) {
            this.shell.setText(applicationName);
        }
        final boolean plus = DesktopProperties.getInstance().isPlus();
        final Image image = CPImage.getSplashImage(plus);
        // The splash image is required; without it construction fails.
        if (image == null) {
            throw new RuntimeException("Failed to read splash image, plus=" + plus);
        }
        this.shell.setBackgroundImage(image);
        // INHERIT_FORCE makes every child draw over the background image.
        this.shell.setBackgroundMode(SWT.INHERIT_FORCE);
        this.splashImageSize = new Point(image.getBounds().width, image.getBounds().height);

        this.listener = new UIListener(this, getShell());
        // Escape closes the splash window
        this.shell.getDisplay().addFilter(SWT.KeyDown, new org.eclipse.swt.widgets.Listener() {
            // The filter sits on the Display, so Escape pressed in any of its windows closes this
            // splash while the filter is installed.
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                if (e.keyCode == SWT.ESC) {
                    self.close();
                }
            }
        });
    }

    @Override
    protected void createContents() {
        // Shared left edge for every placed control.
        final int x = 37;

        final SkinProperties skin = SkinProperties.getInstance();
        this.shell.setLayout(new FillLayout());
        final AppComposite app = new AppComposite(this.shell, this.getClass().getSimpleName(), this.shell.getStyle());
        final Color fontcolor = skin.getSplashFontColor();
        app.setForeground(fontcolor);
        final CPFormBuilder form = new CPFormBuilder(app);
        form.layout().compact();

        // controls
        // LOGO
        if (!skin.isFileRead() || skin.includeSplashLogo()) {
            // The logo appears when no skin file was read or when the skin asks for it.
            final Image logoImage = CPImage.getImage("logo_splash");
            final ImageWidget logo = form.createImage(logoImage);
            form.layout(logo).location(x, 50);
        }

        final String versionText = CPVersion.getProductVersion();
        final Label version = form.createLabel();
        // The version string is inserted into the form's localized "version" text.
        version.setText(form.getString("version", versionText));
        version.setFont(CPFont.SMALL);

        final String applicationName = CPText.getAppName();
        // Stays hidden until a show method gives it text.
        message = form.createLoader("upgrading", applicationName);
        message.setForeground(fontcolor);
        message.setVisible(false);
        message.setFont(CPFont.SMALL);

        // "yes" submits and triggers a retry, and "no" cancels; see the handleEvent methods below.
        submit = form.createSubmitRow("button.yes");
        submit.setCancelButtonName("button.no");
        submit.setVisible(false);
        submit.hideLoader();
        submit.addListeners(this);
        submit.setFont(CPFont.SMALL);

        // Layout Algorithm
        int y = 195;
        // Fixed vertical positions: the message at 195, the buttons at 234, the version at 275 and
        // the patent line at 290.
        form.layout(message).location(x, y);

        form.layout(submit).location(x, 234).size(-1, -1);
        form.layout(version).location(x, 275);

        final Label patent = form.createLabel();
        patent.setText("U.S. Patent No. 7,310,736");
        patent.setFont(CPFont.SMALL);
        form.layout(patent).location(x, 290);

        log.info("SHOW SplashWindow");
        AppTimer.end("SplashWindow");
    }

    @Override
    protected Point getSize() {
        return new Point(this.splashImageSize.x, this.splashImageSize.y);
    }

    @Override
    protected Point getMinSize() {
        return new Point(this.splashImageSize.x, this.splashImageSize.y);
    }

    @Override
    public void close() {
        log.trace("Closing SplashWindow");
        super.close();
    }

    /**
     * Hides both the message and the buttons.
     */
    public void showNone() {
        if (this.shell.isDisposed()) {
            return;
        }
        final SplashWindow self = this;
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (self.shell.isDisposed()) {
                    return;
                }
                self.message.setVisible(false);
                self.submit.setVisible(false);
                self.shell.layout(true, true);
            }
        });
    }

    public void showUpgrading() {
        log.info("Show upgrading message on SplashWindow");
        // Checked here and again inside the runnable, because the window can be disposed before
        // the queued code runs.
        if (this.shell.isDisposed()) {
            return;
        }
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }
                final String applicationName = CPText.getAppName();
                self.message.setText("upgrading", applicationName);
                self.message.setVisible(true);
                self.submit.setVisible(false);
                // Shows status text only; the loader icon and the buttons stay hidden.
                self.message.hideIcon();
                self.shell.layout(true, true);
            }
        });
    }

    public void showConnectFailedMessage() {
        if (this.shell.isDisposed()) {
            return;
        }
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }
                self.message.hideIcon();
                self.message.setText("connectFailed");
                // Unlike the other states, this one shows the yes/no row, so the user can retry or
                // quit.
                self.submit.setVisible(true);
                self.message.setVisible(true);
                self.shell.layout(true, true);
            }
        });
    }

    public void showConnectingMessage() {
        if (this.shell.isDisposed()) {
            return;
        }
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }
                final String applicationName = CPText.getAppName();
                self.message.setText("connecting", applicationName);
                self.message.setVisible(true);
                self.submit.setVisible(false);
                self.message.hideIcon();
                self.shell.layout(true, true);
            }
        });
    }

    // //////////////////////////////
    // Events

    public static interface Event {
        // event-in
        public static class RetryEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6015168870560627062L;

            public RetryEvent(Object source) {
                super(source);
            }
        }

        // listener-out
        public static interface Listener {
            /**
             * Receives the RetryEvent sent when the user answers yes.
             */
            public abstract void handleEvent(RetryEvent event);
        }
    }

    @Override
    public IListener getListener() {
        return this.listener;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Keeps the connect-failed prompt visible. Its runnable is queued before the one below, so
        // asyncExec runs this widget update before the RetryEvent is sent.
        showConnectFailedMessage();
        if (this.shell.isDisposed()) {
            return;
        }
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                sendEvent(new Event.RetryEvent(SplashWindow.this));
            }
        });
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // no-op
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        log.warn("EXIT - unable to connect to " + CPService.class.getSimpleName());
        // Display.close fires a Close event and, unless a listener vetoes it, disposes the display
        // together with all its shells.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().getDisplay().close();
        }
    }

    public void addListeners(IListener... listeners) {
        // Each listener is registered for RetryEvent only.
        for (final IListener l : listeners) {
            addListener(l, Event.RetryEvent.class);
        }
    }
}
