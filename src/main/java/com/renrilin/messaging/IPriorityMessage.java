package com.renrilin.messaging;

/**
 * Marks a message that is sent ahead of the normal ones.
 */
public interface IPriorityMessage extends IMessage {
}
