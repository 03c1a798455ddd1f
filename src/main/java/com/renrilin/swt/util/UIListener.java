package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * A UIListener that sends an event back to a SWT widget. This is what you'd use if you need to
 * make a listener binding. This listener forwards the event back into a desired SWT control's
 * thread so you can make UI calls safely.
 * @see {@link Display#asyncExec(Runnable)}
 *
 */
public class UIListener implements IListener {

    private static final Logger log = LoggerFactory.getLogger(UIListener.class);

    public static final String METHOD_PREFIX = "handleEvent";

    private final Object target;
    private final Display display;

    private final Map<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    /**
     * This listener will run the event in the UI display thread. If the widget is disposed when the
     * event handler is executed then nothing will happen. If the display is disposed then nothing
     * will happen.
     */
    public UIListener(Widget widget) {
        this(widget, widget.getDisplay());
    }

    /**
     * Same as {@link #UIListener(Widget)} except takes into account the target is
     * not the Widget.
     */
    public UIListener(Object target, Widget widget) {
        this(target, widget.getDisplay());
    }

    public UIListener(Object target, Display display) {
        this.target = target;
        this.display = display;
    }

    @Override
    public void handleEvent(final IEvent event) {

        // The handler lookup happens on the calling thread, before any dispatch to the display
        // thread.
        final Method method = findMethod(event.getClass());
        if (method == null) {
            return;
        }

        // Skipped once the display is gone, since asyncExec would throw on a disposed display.
        if (display.isDisposed()) {
            return;
        }

        if (target instanceof Widget && ((Widget)target).isDisposed()) {
            return;
        }

        // Already on the UI thread the handler runs at once; otherwise it is queued and runs later
        // in order.
        if (display.getThread() == Thread.currentThread()) {
            handleEvent(method, event);
        } else {
            display.asyncExec(new Runnable() {
                public void run() {
                    if (target instanceof Widget && ((Widget)target).isDisposed()) {
                        return;
                    }
                    handleEvent(method, event);
                }
            });
        }
    }

    /**
     * Invoke the method. Here we print/ignore exceptions.
     * @param method
     * @param event
     */
    private void handleEvent(Method method, IEvent event) {
        try {
            // Exceptions from the handler are unwrapped and logged, never propagated to the event
            // source.
            method.invoke(target, event);
        } catch (Throwable e) {
            if (e.getCause() != null) {
                log.warn(e.getCause().toString(), e.getCause());
            } else {
                log.warn(e.toString(), e);
            }
        }
    }

    /**
     * This may return null if it cannot find the method.
     * @param paramType
     * @return
     */
    private final Method findMethod(Class<?> paramType) {
        Method targetMethod = null;
        synchronized (this) {
            // Only map access is locked; two threads may both search, and the later put stores the
            // same result.
            targetMethod = methodCache.get(paramType);
        }

        if (targetMethod == null) {
            Class<?> currentEvent = paramType;
            // Walks up the event class chain, so a handleEvent taking a superclass also matches;
            // interfaces are never tried.
            while (targetMethod == null && !currentEvent.equals(Object.class)) {
                try {
                    // getMethod finds only public methods, including inherited ones.
                    targetMethod = target.getClass().getMethod(METHOD_PREFIX, new Class[] { currentEvent });
                } catch (NoSuchMethodException e) {
                    currentEvent = currentEvent.getSuperclass();
                }
            }

            synchronized (this) {
                // A null result is cached too, yet a cached null looks like a miss, so the search
                // repeats for events without handlers.
                methodCache.put(paramType, targetMethod);
            }
        }
        return targetMethod;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UIListener) {
            UIListener l = (UIListener) o;
            // Two listeners are equal only when both have a non-null equal target; the display is
            // ignored.
            if (target != null && l.target != null) {
                return target.equals(l.target);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return target == null ? super.hashCode() : target.hashCode();
    }
}
