/*
 * Marker interface for locator messages; it declares only a serialVersionUID constant.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A locator message
 */
public interface ILocatorMessage extends IMessage {
    public static final long serialVersionUID = 6088561577153208250L;
}
