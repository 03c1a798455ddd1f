/*
 * Base for observable models: observers register once, and notifyUpdate calls each one's handler
 * by reflection. The handler is looked up by name on each call, first as handleModelUpdate taking
 * the concrete model class, then as modelUpdate(Model). SWT widget observers are dropped once
 * disposed, and when notified off their display thread they are called later on that thread
 * through asyncExec. All other observers are called directly on the notifying thread. Handler
 * failures are logged and never reach the caller of notifyUpdate.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Widget;

public class Model {
    private final List<IModelObserver> observers = Collections.synchronizedList(new ArrayList<IModelObserver>());

    // ----------------------------------------- MODEL --------------------------------------------

    public Model() {
    }

    public void addObserver(IModelObserver observer) {
        assert observer != this : "Never observe oneself or you will never stop observing";
        // The list locks on each single call, but contains and add must run under one lock so two
        // threads cannot add the same observer twice.
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(IModelObserver observer) {
        observers.remove(observer);
    }

    public void removeAllObservers() {
        observers.clear();
    }

    public boolean isObservers() {
        return !observers.isEmpty();
    }

    public void notifyUpdate() {
        final Logger log = LoggerFactory.getLogger(getClass());
        if (log.isTraceEnabled()) {
            log.trace("Model Changed - " + toString());
        }

        List<IModelObserver> list = null;
        synchronized (observers) {
            // Observers are copied under the lock and called outside it. This lets handlers add or
            // remove observers, and lets disposed widgets be removed below, without disturbing the
            // loop.
            list = new ArrayList<IModelObserver>(observers);
        }
        for (IModelObserver observer : list) {
            modelUpdate(observer);
        }
    }

    private void modelUpdate(IModelObserver observer) {
        if (observer instanceof Widget) {
            Widget widget = (Widget) observer;
            // Checked before getDisplay, which SWT does not allow on a disposed widget.
            if (widget.isDisposed()) {
                removeObserver(observer);
                return;
            }
            // SWT widgets must be used on their display's thread, so calls from other threads are
            // queued instead of made here.
            if (widget.getDisplay().getThread() != Thread.currentThread()) {
                invoke(observer, true);
                return;
            }
        }
        invoke(observer, false);
    }

    private void invoke(IModelObserver observer, boolean async) {
        final Logger log = LoggerFactory.getLogger(getClass());

        // Timing happens only when trace logging is on. The stopwatch starts before the handler
        // lookup, so async timings include time spent waiting in the display queue.
        final Stopwatch sw = log.isTraceEnabled() ? new Stopwatch() : null;

        final Method method = getMethod(observer);
        if (method == null) {
            return;
        }
        try {
            if (async) {
                final Widget widget = (Widget) observer;
                final Model self = this;
                widget.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The widget can be disposed between queuing and running, so disposal is
                        // checked again on the UI thread.
                        if (!widget.isDisposed()) {
                            try {
                                method.invoke(observer, self);
                                if (log.isTraceEnabled()) {
                                    log.trace("  " + method.getName() + "(" + observer.getClass().getSimpleName() + ") in "
                                            + Formatter.getDurationString(sw.getElapsed()));
                                }
                            } catch (Throwable e) {
                                // Failures in the queued call happen on the UI thread after invoke
                                // has returned, so they are logged there instead of by the outer
                                // catch.
                                final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
                                final DebugException de = new DebugException(msg, e);
                                log.warn(de.toString(), de);
                            }
                        }
                    }
                });
            } else {
                method.invoke(observer, this);
                if (log.isTraceEnabled()) {
                    log.trace("  " + method.getName() + "(" + observer.getClass().getSimpleName() + ") in "
                            + Formatter.getDurationString(sw.getElapsed()));
                }
            }
        } catch (Throwable e) {
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            final DebugException de = new DebugException(msg, e);
            log.warn(de.toString(), de);
        }
    }

    private Method getMethod(IModelObserver observer) {
        final Logger log = LoggerFactory.getLogger(getClass());
        Method method = null;
        try {
            try {
                // Class.getMethod finds only public methods and needs an exact parameter type. It
                // uses the runtime model class, so a HistoryModel looks for
                // handleModelUpdate(HistoryModel).
                method = observer.getClass().getMethod("handleModelUpdate", new Class[] { this.getClass() });
                return method;
            } catch (NoSuchMethodException e) {
                try {
                    // Fallback is a generic handler taking the base Model type, which works for
                    // any model.
                    method = observer.getClass().getMethod("modelUpdate", new Class[] { Model.class });
                    return method;
                } catch (NoSuchMethodException f) {
                    // When neither handler exists, the observer is skipped for this update only.
                    // It stays registered and the lookup repeats on the next notification.
                    final String msg = MessageFormat.format("Missing {0}.handleModelUpdate({1})", new Object[] {
                            observer.getClass().getSimpleName(), getClass().getSimpleName() });
                    final DebugException de = new DebugException(msg);
                    log.warn(de.toString(), de);
                    return null;
                }
            }
        } catch (Throwable e) {
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            final DebugException de = new DebugException(msg, e);
            log.warn(de.toString(), de);
            return null;
        }
    }

    // ---------------------------------------- UTILS ----------------------------------------

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }
}
