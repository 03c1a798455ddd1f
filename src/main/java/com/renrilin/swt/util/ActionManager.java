package com.renrilin.swt.util;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * Runs JFace actions on a display's UI thread, either queued or blocking.
 */
public class ActionManager
{

    /**
     * Executes the run method of the given action on the current UI thread, queuing
     * it up for later execution. This will never be run synch. Use this method in
     * preference to display.syncExec and display.post
     */
    public static void run(final Action action) {
        // Display.getCurrent() is null off a UI thread, so the no-display overloads only work when
        // called from one.
        run(Display.getCurrent(), action);
    }

    /**
     * Executes the run method of the given action on the given UI thread, queuing
     * it up for later execution. This will never be run synch. Use this method in
     * preference to display.syncExec and display.post
     */
    public static void run(Display display, final Action action) {
        // The action always runs later, even when called on the UI thread.
        display.asyncExec(new Runnable() {

            public void run() {
                action.run();
            }
        });
    }

    /**
     * Executes the run method on the current UI thread. This will be run
     * synchronously
     */
    public static void runSynch(final Action action) {
        runSynch(Display.getCurrent(), action);
    }

    /**
     * Executes the run method on the given UI thread. This will be run
     * synchronously
     */
    public static void runSynch(Display display, final Action action) {
        // Blocks the caller until the action has run on the UI thread.
        display.syncExec(new Runnable() {

            public void run() {
                action.run();
            }
        });
    }
}
