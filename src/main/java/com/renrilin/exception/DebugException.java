/*
 * A checked exception that gathers extra objects alongside its message, plus a log text that
 * travels up a chain of such exceptions. Constructors given an IDebugException cause take over its
 * log text and either share or copy its object list. addObjects then appends objects, turning a
 * Throwable into the cause when no cause is set yet. getMessage merges the message with the
 * collected objects through Logger.processObjects. The list and the log buffer stay mutable after
 * construction.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checked exception that accepts objects for logging and carries logs from a debug exception cause.
 */
public class DebugException extends Exception implements IDebugException {

    private static final long serialVersionUID = 3516655987879304532L;
    /**
     * May be the very same list instance as a cause's, in which case both exceptions read and
     * change it.
     */
    protected List<Object> objects;
    /**
     * Accumulated log text, copied from the cause and prepended by addLogs.
     */
    private final StringBuffer logs;
    private boolean sendNow = false;

    public DebugException() {
        this.objects = new ArrayList<Object>();
        this.logs = new StringBuffer();
    }

    public DebugException(Throwable t) {
        super(t);
        this.objects = new ArrayList<Object>();
        this.logs = new StringBuffer();
    }

    public DebugException(String message) {
        super(message);
        this.objects = new ArrayList<Object>();
        this.logs = new StringBuffer();
    }

    public DebugException(String message, Throwable cause) {
        super(message, cause);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();

        // Only an IDebugException cause contributes logs and objects; any other cause, or null,
        // leaves both empty.
        if (cause instanceof IDebugException && cause != null) {

            this.logs.append(((IDebugException) cause).getLogs());
            // Shares the cause's list, not a copy, so objects added later are seen by both
            // exceptions.
            this.objects = ((IDebugException) cause).getObjects();
        }
    }

    public DebugException(String message, Object... objects) {
        super(message);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();
        // super(message) leaves the cause unset, so the first Throwable among the objects becomes
        // the cause.
        this.addObjects(objects);
    }

    public DebugException(String message, Throwable cause, Object... objects) {
        super(message, cause);
        this.logs = new StringBuffer();
        this.objects = new ArrayList<Object>();

        if (cause instanceof IDebugException && cause != null) {
            IDebugException eeCause = (IDebugException) cause;
            this.logs.append(eeCause.getLogs());
            // Copies the cause's objects, then appends this exception's own objects after them.
            this.objects.addAll(eeCause.getObjects());
        }

        // super(message, cause) has already fixed the cause, even to null, so every Throwable
        // passed here lands in the list.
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

    /**
     * Keeps Strings, Numbers as text, and the String elements of collections; all other objects
     * are dropped.
     */
    public List<String> getStringObjects() {
        // For objects ["a", 3, a list of "b" and 4, a Date] the result is ["a", "3", "b"]: the 4
        // inside the list and the Date are dropped.
        List<String> stringObjs = new ArrayList<String>();
        for (Object obj : objects) {
            if (obj instanceof String) {
                stringObjs.add((String) obj);
            } else if (obj instanceof Number) {
                stringObjs.add(obj.toString());
            } else {
                if (obj instanceof Collection<?>) {
                    for (Object element : (Collection<?>) obj) {
                        if (element instanceof String) {
                            stringObjs.add((String) element);
                        }
                    }
                }
            }
        }

        return stringObjs;
    }

    @Override
    public void addObjects(Object... objects) {
        if (objects != null && objects.length > 0) {
            for (Object element : objects) {
                if (element != null) {
                    // initCause works only once and only if no constructor set the cause; when it
                    // throws IllegalStateException, the Throwable is kept as a plain object.
                    if (element instanceof Throwable) {
                        try {
                            initCause((Throwable) element);
                        } catch (IllegalStateException alreadySet) {
                            this.objects.add(element);
                        }
                    } else {
                        this.objects.add(element);
                    }
                } else {
                    // A null is recorded as the text "null" rather than skipped.
                    this.objects.add("null");
                }
            }
        }
    }

    @Override
    public String getLogs() {
        return logs.toString();
    }

    /**
     * Logs holding "A" become "BA" after addLogs("B").
     */
    @Override
    public void addLogs(String logs) {
        // Prepends, so the most recently added logs come first.
        this.logs.insert(0, logs);
    }

    @Override
    public String getMessage() {
        // The null check covers a list taken from a cause's getObjects; with no objects the plain
        // message is returned unchanged.
        if ((objects != null) && (!objects.isEmpty())) {
            return Logger.processObjects(super.getMessage(), objects.toArray()).toString();
        } else {
            return super.getMessage();
        }
    }

}
