/*
 * Passes messages to the target only on the SWT display's UI thread. A call made on that thread is
 * handled at once, and a call from any other thread is queued with asyncExec. Messages are dropped
 * when there is no display or the display is disposed.
 */
package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;

public class UIMessageReceiverProxy extends MessageReceiverProxy {

    /**
     * May be null, and then every message is discarded.
     */
    private final Display display;

    public UIMessageReceiverProxy(final Object target, Display lDisplay) {
        super(target);
        this.display = lDisplay;
    }

    @Override
    public void receiveMessage(final IMessage message) {
        if (this.display == null) {
            return;
        }
        if (this.display.isDisposed()) {
            return;
        } else if (this.display.getThread() == Thread.currentThread()) {
            super.receiveMessage(message);
        } else {
            this.display.asyncExec(new Runnable() {

                @Override
                public void run() {
                    // Checked again because the display can be disposed after asyncExec queued
                    // this runnable but before it runs.
                    if (display.isDisposed()) {
                        return;
                    }
                    // Relay message to target in UI thread
                    UIMessageReceiverProxy.super.receiveMessage(message);
                }
            });
        }
    }
}
