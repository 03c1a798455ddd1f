package com.renrilin.messaging;

/**
 * Receives the messages of a session.
 */
public interface IMessageReceiver {

    void receiveMessage(IMessage message);
}
