/*
 * A runtime counterpart of the checked debug exception, carrying extra objects and a log text
 * without needing a throws clause. Constructors given an IDebugException cause take its log text
 * and share or copy its objects. addObjects appends more, promoting a Throwable to the cause when
 * none is set. getMessage renders the message with the objects through Logger.processObjects.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime exception that accepts objects for logging and carries logs from a debug exception cause.
 */
public class DebugRuntimeException extends RuntimeException implements IDebugException {

    private static final long serialVersionUID = -3825132497103412701L;

    /**
     * Mirrors DebugException, except that addObjects skips nulls instead of recording "null".
     */
    protected List<Object> objects;
    private final StringBuffer logs;
    private boolean sendNow = false;

    public DebugRuntimeException() {
        super();
        this.objects = new ArrayList<Object>();
        this.logs = new StringBuffer();
    }

    public DebugRuntimeException(String message) {
        super(message);
        this.objects = new ArrayList<Object>();
        this.logs = new StringBuffer();
    }

    public DebugRuntimeException(String message, Throwable cause) {
        super(message, cause);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();

        // objects becomes the cause's own list, so objects added later through either exception
        // appear in both.
        if (cause instanceof IDebugException && cause != null) {
            this.logs.append(((IDebugException) cause).getLogs());
            // Shares the cause's list, not a copy.
            this.objects = ((IDebugException) cause).getObjects();
        }
    }

    public DebugRuntimeException(String message, Object... objects) {
        super(message);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();
        this.addObjects(objects);
    }

    /**
     * The cause's objects are copied first, then the given ones appended; a cause holding [a] with
     * objects (b, c) gives [a, b, c].
     */
    public DebugRuntimeException(String message, Throwable cause, Object... objects) {
        super(message, cause);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();

        if (cause instanceof IDebugException && cause != null) {
            IDebugException eeCause = (IDebugException) cause;
            this.logs.append(eeCause.getLogs());
            this.objects.addAll(eeCause.getObjects());
        }

        this.addObjects(objects);
    }

    @Override
    public boolean isSendNow() {
        return sendNow;
    }

    public void setSendNow(boolean sendNow) {
        this.sendNow = sendNow;
    }

    @Override
    public List<Object> getObjects() {
        return objects;
    }

    public String getLogs() {
        return logs.toString();
    }

    public void addLogs(String logs) {
        // Prepends, so the newest logs come first.
        this.logs.insert(0, logs);
    }

    @Override
    public void addObjects(Object[] objects) {
        if (objects != null && objects.length > 0) {
            for (Object element : objects) {
                // Null elements are dropped, so passing (null, "x") records only "x".
                if (element != null) {
                    if (element instanceof Throwable) {
                        try {
                            // With no cause set yet, as after the message-only constructors, the
                            // Throwable becomes the cause and stays out of the list; otherwise the
                            // IllegalStateException sends it to the list.
                            initCause((Throwable) element);
                        } catch (IllegalStateException alreadySet) {
                            this.objects.add(element);
                        }
                    } else {
                        this.objects.add(element);
                    }
                }
            }
        }
    }

    @Override
    public String getMessage() {
        // The list may come from a cause's getObjects, hence the null check.
        if ((objects != null) && (!objects.isEmpty())) {
            return Logger.processObjects(super.getMessage(), objects.toArray()).toString();
        } else {
            return super.getMessage();
        }
    }
}
