/*
 * Callbacks for the client side: connected() runs when the server confirms the client's message
 * type, and disconnected() runs when the outbound session ends.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessageReceiver;

public interface IClientReceiver extends IMessageReceiver {
    public void connected();

    public void disconnected();
}
