/*
 * Receiver type for server-side UI sessions; it adds nothing to IMessageReceiver and is the type
 * accepted by UISession.addMessageReceiver.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessageReceiver;

public interface IServerReceiver extends IMessageReceiver {
}
