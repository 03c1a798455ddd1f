package com.renrilin.swt.component;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.util.SWTExec;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AppComposite extends Composite implements IPublisher
{
    private static final Logger log = LoggerFactory.getLogger(AppComposite.class);

    private final String id;
    private final Publisher publisher = new Publisher();
    protected IListener listener = new UIListener(this);

    private static Display appDisplay;

    public AppComposite(final Composite parent) {
        this(parent, null, parent.getStyle());
    }

    public AppComposite(final Composite parent, final String id, final int style) {
        super(parent, style);
        if (LangUtils.hasValue(id)) {
            this.id = id;
        } else {
            // Without an explicit id, the simple class name becomes the id, which prefixes every
            // string lookup.
            this.id = getClass().getSimpleName();
        }
    }

    /**
     * Creates a standalone application shell holding a new AppComposite, e.g. for demos.
     * 
     */
    public static AppComposite createApp() {
        return createApp("TestApp");
    }

    public static AppComposite createApp(final String appName) {
        return createApp(appName, 208);
    }

    public static AppComposite createApp(final String appName, final int flags) {
        // The display is kept in a static, so every app created here shares the default display.
        appDisplay = Display.getDefault();
        final Shell shell = new Shell(appDisplay, flags);
        shell.setLayout(new FillLayout());

        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // These Colors are never disposed; they live as long as the display.
        shell.setForeground(new Color(shell.getDisplay(), 0, 0, 0));
        shell.setBackground(new Color(shell.getDisplay(), 255, 255, 255));

        final AppComposite app = new AppComposite(shell, appName, shell.getStyle());
        app.setLayout(new GridLayout());

        final Rectangle displayArea = shell.getDisplay().getPrimaryMonitor().getClientArea();

        // This centers a 500x500 shell on the primary monitor's client area; for a 1920x1080 area,
        // it is placed at 710,290.
        final int x = displayArea.width / 2 - 250;
        final int y = displayArea.height / 2 - 250;

        final Rectangle rect = new Rectangle(x, y, 500, 500);
        shell.setSize(rect.width, rect.height);
        shell.setLocation(rect.x, rect.y);

        return app;
    }

    /**
     * Run the application.
     * NOTE: This method _will_ cause the thread to block until the main Shell is closed.
     */
    public void run() {

        try {
            final Display display = getShell().getDisplay();
            getShell().layout(true, true);
            getShell().open();
            // The loop ends when this composite, its shell or the display is disposed. Disposing
            // the display afterwards ends the application, and then the SWTExec shutdown follows.
            while (!isDisposed() && !getShell().isDisposed() && !display.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            if (!display.isDisposed()) {
                // dispose the display explicitly once the event loop has ended
                display.dispose();
            }
        } catch (final SWTException e) {
            e.printStackTrace();
        }
        SWTExec.shutdown();
    }

    // publisher methods

    public void addListener(final IListener l, final Class... eventClassTypes) {
        for (final Class cls : eventClassTypes) {
            addListener(l, cls);
        }
    }

    @Override
    public void addListener(final IListener l, final Class eventClassType) {
        publisher.addListener(l, eventClassType);
    }

    @Override
    public void removeListener(final IListener l) {
        publisher.removeListener(l);
    }

    public void sendEvent(final IEvent event) {
        publisher.send(event);
    }

    public IListener getListener() {
        return listener;
    }

    public String getId() {
        return id;
    }

    public String getStringId(final String key) {
        // For example, id "Main" and key "title" give "Main.title".
        return getId() + '.' + key;
    }

    /**
     * Keys wrapped in '!' are treated as missing. A key starting with '!' is returned literally
     * without its marker. Otherwise the id-scoped key is tried first, then the bare key. An empty
     * or null key comes back as "!key!", for example "!null!".
     */
    public String getString(final String key, final Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        }

        if (key.startsWith("!")) {
            return key.substring(1);
        }

        final Text txt = Text.getInstance();
        String result = txt.getString(getId() + '.' + key, objects);
        // A result both starting and ending with '!' signals that the scoped lookup found nothing,
        // so the global key is tried.
        if (result.startsWith("!") && result.endsWith("!")) {
            // just use the key directly 
            result = txt.getString(key, objects);
        }

        return result;
    }

    /**
     * Returns a child composite with the GridLayout, a single column and inherited style.
     * 
     * @see #createChildComposite(String, int, int)
     */
    public AppComposite createChildComposite() {
        return createChildComposite(null, 1, getStyle());
    }

    /**
     * Returns a child composite with the GridLayout, passed #of columns and inherited style.
     * 
     * @see #createChildComposite(String, int, int)
     */
    public AppComposite createChildComposite(final int columns) {
        return createChildComposite(null, columns, getStyle());
    }

    /**
     * Returns a child composite with the GridLayout, passed #of columns, & built-in id that appends to the parent id.
     * 
     * @see #createChildComposite(String, int, int)
     */
    public AppComposite createChildComposite(final String name, final int columns) {
        return createChildComposite(name, columns, getStyle());
    }

    /**
     * Returns a child composite with the GridLayout, passed #of columns, & built-in id that appends to the parent id.
     */
    public AppComposite createChildComposite(final String name, final int columns, final int style) {
        String fullname = getId();
        // The name is appended only when it differs from the parent id, so children cannot get ids
        // like "X.X".
        if (LangUtils.hasValue(name) && !name.equals(fullname)) {
            fullname += "." + name;
        }
        final AppComposite child = new AppComposite(this, fullname, style);

        GridLayoutBuilder.create(child) //
        .columns(columns) //
        .spacing(5, 5) //
        .margin(0, 0, 0, 0).margin(0, 0);

        return child;
    }

    /**
     * Most logic flows that say changedControl.setVisible(val) should now call this method instead. Allow the Composite to lay out it's own children for more efficient updates. It may or may not
     * call layout(), but it should not often call containerComponent.layoutParent() because that's relatively expensive.
     */
    public void layoutControls() {
    }

    /**
     * Used by controls to layout this containerComponent from the top. Should be called somewhat sparingly.
     */
    public void layoutParent() {
        // This climbs to the top-most ancestor, usually the shell, and lays out everything under
        // it. That is costly, and it assumes a parent exists.
        Composite lastValidParent = null;
        Composite parent = getParent();
        while (parent != null) {
            lastValidParent = parent;
            parent = lastValidParent.getParent();
        }
        lastValidParent.layout(true, true);
    }

    /**
     * Will be true when executing on the SWT UI thread, false otherwise.
     * 
     * @return true on the SWT UI thread
     */
    public boolean isDisplayThread() {
        return getDisplay().getThread() == Thread.currentThread();
    }

    /**
     * Logs the layout call at trace level, then lays out the composite.
     */
    @Override
    public void layout(final boolean changed, final boolean all) {
        // The logger is looked up per call so the trace is attributed to the concrete subclass.
        final Logger l = LoggerFactory.getLogger(getClass());
        if (l.isTraceEnabled()) {
            l.trace(MessageFormat.format("Layout {2} (changed={0}, all={1})", changed, all, getClass().getSimpleName()));
        }
        super.layout(changed, all);
    }

    /**
     * Schedules a periodic {@link UIRefreshEvent} on a frequency equal to the millis provided.
     * <p>
     * NOTE: The event will only be send if the associated UI is visible at the time. System checks performed when the UI is invisible will be skipped.
     * 
     * @param interval
     */
    public void scheduleRefresh(final long interval) {
        // Each call registers another check and another listener, so calling it twice doubles the
        // events.
        SystemWatcher.addSystemCheck(new UIEventCheck(UIRefreshEvent.class, interval));
        addListener(getListener(), UIRefreshEvent.class);

    }

    public void scheduleEvent(final Class<?> event, final long interval) {
        SystemWatcher.addSystemCheck(new UIEventCheck(event, interval));
        addListener(getListener(), event);
    }

    // /////////////////////////////////////////////////////////////
    // Implementation of nested classes
    // /////////////////////////////////////////////////////////////

    /**
     * Event fired periodically to refresh the UI asynchronously.
     * <p>
     */
    public static class UIRefreshEvent extends Event {
        private static final long serialVersionUID = 9157931275600424352L;

        public UIRefreshEvent(final AppComposite composite) {
            super(composite);
        }
    }

    /**
     * Used internally to fire events of the given class at a specific rate.
     * 
     */
    public class UIEventCheck implements ISystemCheck {
        private final Class<?> eventClass;
        private final long interval;

        public UIEventCheck(final Class<?> eventClass, final long interval) {
            this.eventClass = eventClass;
            this.interval = interval;
        }

        public long getDelay() {
            return interval;
        }

        public boolean performCheck() {
            // Returning false once this composite or the display is disposed lets SystemWatcher
            // stop the check.
            if (isDisposed() || getDisplay().isDisposed()) {
                return false;
            }
            getDisplay().asyncExec(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    // Invisible composites get no event. The event class must have a public
                    // constructor taking AppComposite, or the failure is only logged.
                    if (isDisposed() || !isVisible()) {
                        return;
                    }

                    try {
                        final Constructor contructor = eventClass.getConstructor(new Class[] { AppComposite.class });
                        sendEvent((IEvent) contructor.newInstance(new Object[] { AppComposite.this }));
                    } catch (final Throwable e) {
                        log.warn(e.toString(), e);
                    }
                }
            });

            return true;
        }

    }

}
