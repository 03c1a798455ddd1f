package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks a message that may be dropped instead of sent when the connection is backed up.
 */
public interface IDiscardableMessage extends IMessage {
}
